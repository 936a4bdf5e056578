/*
 * Singleton pool that maps "ip:port" keys to blocking queues of connected Client objects,
 * configured either from Configuration or from a properties file. initClient reads the settings
 * and registers one unconnected descriptor Client per server with Sharding. It then fills that
 * server's queue with maxSize connected clients and can start a monitor daemon. getClient asks
 * Sharding for a server under the load-balance mode and takes a connection from that server's
 * queue, reconnecting it if needed. On failure it marks the server faulty and tries one other
 * server. Every client handed out must come back through release, and the queue map is static
 * state shared by all callers.
 */
package com.brineza.pboc.mina.client;

import com.brineza.pboc.hsm.entity.Configuration;
import com.brineza.pboc.loadBlance.Sharding;
import com.brineza.pboc.loadBlance.daemon.ClientMonitorDaemon;
import com.brineza.pboc.util.PropertyUtils;
import com.brineza.pboc.util.RegexUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 创建socket连接池的链接
 */
public class ClientThreadPool {

	private final static Logger logger = LoggerFactory.getLogger(ClientThreadPool.class);
	/**主备设备集群*/
	private static Sharding sharding = Sharding.getInstance();
	
	/**
	 * key:ip:port
	 * value:该设备的客户端连接队列
	 */
	private static Map<String,LinkedBlockingQueue<Client>> pool = new HashMap<String,LinkedBlockingQueue<Client>>();
	/**
	 * Created lazily under the class lock by whichever getInstance overload runs first, and later
	 * arguments are ignored.
	 */
	private static ClientThreadPool instance = null;

	/** 设备IP数组< ip:port > */
	private String[] serverIds;

	/** 端口号 */
	private int port;

	/** 密码机个数*/
	private int hsmNum = 0;
	
	/** 读取超时时间 */
	private int sockTimeout = 30;
	
	/** 握手超时时间 */
	private int maxWaitTime = 60;

	/** 线程池最大大小 */
	private int maxSize = 1;
	
	/**负载均衡方式，默认0*/
	private int loadBalanceMode = 0;
	
	/**密码机监控时间 默认5000 为-1时不开启监控*/
	private int defaultMonitorTime;


	private ClientThreadPool(int sockTimeout, int maxWaitTime, int maxSize) {
		this.sockTimeout = sockTimeout;
		this.maxWaitTime = maxWaitTime;
		this.maxSize = maxSize;
	}

	private ClientThreadPool() {

	}

	/**
	 * The arguments count only when no instance exists yet, and initClient later overwrites these
	 * fields from its configuration source.
	 */
	public synchronized static ClientThreadPool getInstance(int sockTimeout,
			int maxWaitTime, int maxSize) {
		if (instance == null) {
			instance = new ClientThreadPool(sockTimeout, maxWaitTime, maxSize);
		}
		return instance;
	}

	public synchronized static ClientThreadPool getInstance() {
		if (instance == null) {
			instance = new ClientThreadPool();
		}
		return instance;
	}

	/**
	 * 
	 * @param configPath 配置文件路径
	 */
	public synchronized static ClientThreadPool getInstance(String configPath) {
		// The properties file is read only when the instance is first created.
		if (instance == null) {
			try {
				PropertyUtils.readProperties(configPath);
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
			instance = new ClientThreadPool();
		}
		return instance;
	}

	/**
	 * 初始化客户端
	 */
	public synchronized void initClient() {

		// A positive hsmNum marks the pool as initialized. It is reset to 0 on failure and by
		// destory, which allows a retry.
		if (hsmNum > 0) {
			return;
		}
		Configuration configuration = Configuration.getInstance();
		try {
		// An initialized Configuration takes precedence over the properties file.
		if (configuration.isInitConfig()) {
			this.initClientWithConfiguration(configuration,sharding);
		} else {
	
			// HSMNUM, MAXSIZE, TIMEOUT and WAITTIME have no default here, unlike PORT, LOADBALANCE
			// and MONITORTIME.
			hsmNum = Integer.valueOf(PropertyUtils
					.getValue("HSMNUM"));
			port = Integer.valueOf(PropertyUtils.getValue(
					"PORT","6666"));
			maxSize = Integer.valueOf(PropertyUtils
					.getValue("MAXSIZE"));
			sockTimeout = Integer.valueOf(PropertyUtils
					.getValue("TIMEOUT"));
			maxWaitTime = Integer.valueOf(PropertyUtils
					.getValue("WAITTIME"));
			loadBalanceMode = Integer.valueOf(PropertyUtils
					.getValue("LOADBALANCE", "0"));
			defaultMonitorTime = Integer
					.valueOf(PropertyUtils.getValue(
							"MONITORTIME",
							"5000"));

			String[] ipArray = new String[hsmNum];
			String serverIp = "";
			for (int i = 0; i < hsmNum; i++) {
				int serverPort = port;
				Client client ;
				try {
					// 如果是IP形如:127.0.0.1:6666
					String serverId = PropertyUtils
							.getValue("IP" + i);
					if (serverId.contains(":")) {
						String[] parts = serverId.split(":");
						serverIp = parts[0];
						if (RegexUtils.isIpV4(serverIp)) {
							serverPort = Integer.parseInt(parts[1]);
						} else {
							serverIp = serverId;
						}
					} else { // 如果是只有IP
						serverIp = serverId;
					}
					// This client is never connected; it only describes the server to Sharding,
					// and the real connections come from initThreadPool.
					client = new Client(serverIp, serverPort, sockTimeout, maxWaitTime);
					sharding.addClient(client);//设置所有密码机客户端
					ipArray[i] = serverIp + ":" + serverPort;
				} catch (Exception e) {
					logger.error("获取配置连接池IP地址异常," + "获取配置项为：[IP"
							+ i + "],IP值为:" + serverIp
							+ ",端口值为：[" + serverPort + "]", e);

					throw new RuntimeException("获取配置连接池IP地址异常," + "获取配置项为：[IP"
							+ i + "],IP值为:" + serverIp
							+ ",端口值为：[" + serverPort + "]", e);
				}

				// This call sits outside the try, so its own RuntimeException reaches the outer
				// catch unchanged.
				initThreadPool(serverIp,serverPort);
				// A server is marked available only after all its pooled connections have opened.
				sharding.addAvailableClient(client);
			}
			serverIds = ipArray;
			
			// A value of -1 disables the monitor daemon.
			if(defaultMonitorTime != -1){
				ClientMonitorDaemon.setInterval(defaultMonitorTime);
				ClientMonitorDaemon.init();
			}
		}
		} catch (RuntimeException e) {
			// Queues that were already filled stay in the pool, and a retry skips them because
			// initThreadPool only fills absent keys.
			hsmNum = 0;
			throw e;
		}
	}


	/**
	 * Fills a queue only when the key is absent, so repeated calls are cheap. Any connect failure
	 * aborts the fill before the list is stored.
	 */
	private void initThreadPool(String svrIp, int svrPort){
		try {
			String serverId = svrIp + ":" + svrPort;
			LinkedBlockingQueue<Client> clientList = pool.get(serverId);
			if(null == clientList){
				LinkedBlockingQueue<Client> list = new LinkedBlockingQueue<Client>();
				// A non-positive maxSize still yields one connection; for example, 0 becomes 1.
				int count = (maxSize > 0 ? maxSize:1);
				for (int i = 0; i < count; i++) {
					Client client = createConnect(svrIp,svrPort);
					list.add(client);
				}
				pool.put(serverId, list);
			}
		} catch (Exception e) {
			logger.error("init clientPool fail,ip["+svrIp+"],port["+svrPort+"]",e);
			throw new RuntimeException("init clientPool fail,ip["+svrIp+"],port["+svrPort+"]",e);
		}
	}

	/**
	 * Bypasses Sharding. When the queue is empty it waits on the pool monitor until release calls
	 * notify.
	 */
	public Client getClient(String svrIp,int svrPort) throws Exception {
		String serverId = svrIp + ":" + svrPort;
		initThreadPool(svrIp, svrPort);
		while (true) {
			LinkedBlockingQueue<Client> list = pool.get(serverId);
			if (list.size() > 0) {
				Client handle = list.take();
				try {
					if (!handle.getIoSession().isConnected()) {
						reConnect(handle);
					}
					if (handle.isFault()) {
						logger.error("handle is Fault");
						reConnect(handle);
					}
					return handle;
				} catch (Exception e) {
					// If the reconnect fails, the client goes back into its queue so the pool
					// keeps its size.
					list.add(handle);
					logger.error("客户端连接池中有连接，但连接不可用", e);
					throw new Exception("客户端连接池中有连接，但连接不可用", e);
				}
			} else {
				// wait must hold the same monitor that release locks before it calls notify.
				synchronized (pool) {
					pool.wait();
				}
			}
		}
	}

	/**
	 * 客户端业务方法调用,获取密码机实例
	 */
	public Client getClient(){
		try {
			// An empty map means initClient has not run, or destory has cleared it.
			if (pool.size() < 1) {
				logger.error("客户端连接池未初始化,请先初始化连接池!");
				throw new RuntimeException("客户端连接池未初始化,请先初始化连接池!");
			}

			// Only the chosen descriptor's ip and port are used, to find that server's queue.
			Client chooseClient = sharding.getLoadBalanceClient(loadBalanceMode);
			String ip = chooseClient.getIp();
			int port = chooseClient.getPort();
			Client client = this.getClientMulti(ip, port);
			if(logger.isDebugEnabled()){
				logger.debug("loadBalanceMode:["+loadBalanceMode+"],get the hsm ip:["+client.getIp()+"]");
			}
			return client;

		} catch (InterruptedException e) {
			logger.error("getClient fail",e);
			throw new RuntimeException("getClient fail",e);
		}
	}


	/**
	 * take blocks with no limit while the queue is empty. Each failed check forces a full
	 * reconnect, which also clears the fault flag.
	 */
	private Client getClientMulti(String svrIp,int svrPort) throws InterruptedException {
		String serverId = svrIp + ":" + svrPort;
		LinkedBlockingQueue<Client> list = pool.get(serverId);
		Client handle = list.take();
		try {
			if (!handle.getIoSession().isConnected()) {
				reConnect(handle);
			}
			if (handle.isFault()) {
				reConnect(handle);
			}
			if(!handle.isActive()){
				reConnect(handle);
			}
			return handle;
		} catch (Exception e) {
			// The failed server is removed from the available list, and its client is marked
			// faulty and returned to its queue. One other server chosen by Sharding is then tried,
			// with no further retries.
			try {
				sharding.removeAvailableClient(handle.getIp());//迁移当前坏密码机节点至不可用节点列表
				handle.setFault(true);//设置当前设备为不可用设备
				this.release(handle);
				Client client = sharding.getLoadBalanceClient(loadBalanceMode);
				return reGetClientMulti(client.getIp(), client.getPort());
			} catch (Exception ex) {
				logger.error("尝试连接另一台设备失败", e);
				throw new RuntimeException("尝试连接另一台设备失败",e);
			}
		}
	}

	
	/**
	 * 如果当前密码机宕机，尝试从连接池中获取另一台机器
	 * @throws Exception
	 */
	private Client reGetClientMulti(String svrIp,int svrPort) throws Exception {
		String serverId = svrIp + ":" + svrPort;
		LinkedBlockingQueue<Client> list = pool.get(serverId);
		Client handle = list.take();
		try {
			if (!handle.getIoSession().isConnected()) {
				reConnect(handle);
			}
			if (handle.isFault()) {
				reConnect(handle);
			}
			if(!handle.isActive()){
				reConnect(handle);
			}
			return handle;
		} catch (Exception e) {
			handle.setFault(true);
			list.add(handle);
			logger.error("尝试连接另一台设备失败，设备IP：["+handle.getIp()+"],port:["+handle.getPort()+"]", e);
			throw new Exception("尝试连接另一台设备失败，设备IP：["+handle.getIp()+"],port:["+handle.getPort()+"]", e);
		}
	}
	
	/**
	 * 获取连接池中所有客户端连接客户端列表
	 */
	public List<Client> getAllClient() throws Exception{
		// Takes one connection per configured server, all or nothing: on any failure the ones
		// already taken are released. On success the caller must release each one.
		List<Client> clientList = new ArrayList<Client>();
		if (pool.size() < 1) {
			logger.error("客户端连接池未初始化,请先初始化连接池!");
			throw new Exception("客户端连接池未初始化,请先初始化连接池!");
		}
		
		for (int i = 0; i < hsmNum; i++) {
			// lastIndexOf keeps any colon inside the ip; for example, "host:7000:6666" gives ip
			// "host:7000" and port 6666.
			int sep = serverIds[i].lastIndexOf(':');
			String svrIp = serverIds[i].substring(0, sep);
			int svrPort = Integer.parseInt(serverIds[i].substring(sep + 1));
			try {
				Client client = getClientMulti(svrIp, svrPort);
				clientList.add(client);
			} catch (Exception e) {
				logger.error("客户端获取连接池中密码机连接异常，密码机信息:[ip:"+svrIp+" 端口:"+svrPort+"]"+e.getMessage());
				System.err.println("客户端获取连接池中密码机连接异常，密码机信息:[ip:"+svrIp+" 端口:"+svrPort+"]"+e.getMessage());
				for (Client taken : clientList) {
					release(taken);
				}
				throw new Exception("密码机集群中该密码机不可用[IP:"+svrIp+"]，请确定密码机连接情况!");
			}
		}

		return clientList;
	}
	
	/**
	 * 释放连接，放入对象池
	 */
	public void release(Client iHandle) {
		if (iHandle == null) {
			return;
		}
		// Locks the same monitor that getClient(String, int) waits on. notify wakes at most one
		// waiting thread.
		synchronized (pool) {
			String svrIp = iHandle.getIp();
			int serPort = iHandle.getPort();
			String serverId = svrIp + ":" + serPort;
			// The client's ip and port must match a key created by initThreadPool.
			LinkedBlockingQueue<Client> list = pool.get(serverId);
			try {
				list.put(iHandle);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			pool.notify();
		}

	}

	public void closeClient() {
	}

	/**
	 * 当连接判断异常时，释放连接器再次重连
	 * 
	 * @param handle 需重连的客户端
	 * @throws Exception
	 */
	private void reConnect(Client handle) throws Exception {
		try {
			// Disposing first frees the old session and connector before initConnector builds new
			// ones. initConnector(false) also logs a failed connect.
			handle.disposeConnector();
			handle.initConnector(false);
			return;
		} catch (Exception e) {
			logger.error("重新建立客户端连接时出错");
			throw new Exception("重新建立客户端连接时出错");
		}
	}
	
	/**
	 * 初始化连接池Client
	 * @param configuration 配置文件实例
	 * @param sharding 主备密码机集群类 初始化
	 */
	private void  initClientWithConfiguration(Configuration configuration, Sharding sharding){
		// The server count comes from hsmNum, while the arrays and loop below are sized from
		// ipList.
		hsmNum = configuration.getHsmNum();
		port = configuration.getHsmPort();
		sockTimeout = configuration.getSockTimeout();
		maxWaitTime = configuration.getMaxWaitTime();
		maxSize = configuration.getPoolMaxSize();
		loadBalanceMode = configuration.getLoadBalance();
		defaultMonitorTime = configuration.getMonitorTime();
		List<String> ipList= configuration.getIpList();
		String[] serverIdList = new String[ipList.size()];
		String serverIp = "";
		Client client ;
		for (int i = 0; i < ipList.size(); i++) {
			int serverPort = port;

			try {
				//如果是IP形如:127.0.0.1:6666
				String serverId =  ipList.get(i);
				if (serverId.contains(":")) {
					String[] parts = serverId.split(":");
					serverIp = parts[0];
					if (RegexUtils.isIpV4(serverIp)) {
						serverPort = Integer.parseInt(parts[1]);
					} else {
						serverIp = serverId;
					}
				} else{ //如果是只有IP
					serverIp = serverId;
				}
				client = new Client(serverIp, serverPort,sockTimeout,maxWaitTime);
				sharding.addClient(client);
				serverIdList[i] = serverIp+":"+serverPort;
			} catch (Exception e) {
				throw new RuntimeException("获取配置连接池IP地址异常," + "获取配置项为：[IP"
						+ i + "],IP值为:"+ serverIp);
			}

			try {
				// Any failure is rethrown and reaches initClient's catch, which resets hsmNum.
				initThreadPool(serverIp,serverPort);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			sharding.addAvailableClient(client);
		}
		serverIds = serverIdList;
		
		if(defaultMonitorTime != -1){
			ClientMonitorDaemon.setInterval(defaultMonitorTime);
			ClientMonitorDaemon.init();
		}

	}

	// 销毁连接池，所有对象
	public void destory() throws Exception {
		// Only clients sitting in the queues are disposed; clients currently handed out are not
		// reached.
		if (null != pool) {
			Iterator<Map.Entry<String, LinkedBlockingQueue<Client>>> entries = pool.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, LinkedBlockingQueue<Client>> entry = entries.next();
				LinkedBlockingQueue<Client> list = entry.getValue();
				for (Client client : list) {
					try {
						client.disposeConnector();
					} catch (Exception e) {
						logger.error("关闭连接池失败", e);
						throw new Exception("关闭连接池失败", e);
					}
				}
			}
			// A new empty map plus hsmNum 0 lets initClient rebuild the pool from scratch.
			pool = new HashMap<String,LinkedBlockingQueue<Client>>();
			hsmNum = 0;
		}
	}

	/**
	 * Each pooled client is connected on creation, and a failed connect propagates to
	 * initThreadPool.
	 */
	private Client createConnect(String svrIp, int svrPort) throws Exception {
		Client client = new Client(svrIp, svrPort,sockTimeout,maxWaitTime);
		client.initConnector(false);
		return client;
	}

}
