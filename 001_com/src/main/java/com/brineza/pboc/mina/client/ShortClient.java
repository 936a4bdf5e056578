/*
 * Builds connections to a set of HSM hosts and hands out a fresh connected Client per call.
 * initHsm reads the host list, port, timeouts, balance mode and monitor interval from
 * Configuration when it was initialised, or else from the property keys HSMNUM, PORT, IP0…IPn and
 * others. Each host becomes a Client that is registered with the shared Sharding singleton and
 * probed once to mark it available. getClient then either walks the stored ip:port list in order
 * or asks Sharding to pick a host by the configured mode, and opens a new connector to it.
 */
package com.brineza.pboc.mina.client;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.entity.Configuration;
import com.brineza.pboc.loadBlance.Sharding;
import com.brineza.pboc.loadBlance.daemon.ClientMonitorDaemon;
import com.brineza.pboc.util.PropertyUtils;
import com.brineza.pboc.util.RegexUtils;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShortClient {
	private static final Logger logger = LoggerFactory.getLogger(ShortClient.class);
	/**
	 * Shared by every ShortClient instance, so all hosts registered by any instance end up in the
	 * same Sharding.
	 */
	private static Sharding sharding = Sharding.getInstance();
	private int hsmNum;
	private Integer port;
	private int readTimeout = 30;
	private int maxWaitTime = 60;
	private int loadBalanceMode = 0;
	private String[] ipIdList;


	public static ShortClient getInstance(){
		ShortClient shortClient = new ShortClient();
		shortClient.initHsm();
		return shortClient;
	}

	public static ShortClient getInstance(String configPath){

		try {
			// Loads the given file so that the PropertyUtils lookups in initHsm can see it; a
			// failed read is rethrown unchecked and no client is built.
			PropertyUtils.readProperties(configPath);
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(),e);
		}

		ShortClient shortClient = new ShortClient();
		shortClient.initHsm();
		return shortClient;
	}

	private void initHsm() {
		try {
			// 读取配置并实例化client
			Configuration configuration = Configuration.getInstance();
			int  monitorTime = 0 ;
			if(configuration.isInitConfig()) {
				this.port = configuration.getHsmPort();
				this.readTimeout = configuration.getSockTimeout();
				this.maxWaitTime = configuration.getMaxWaitTime();
				this.loadBalanceMode = configuration.getLoadBalance();
				monitorTime = configuration.getMonitorTime();
				hsmNum = configuration.getIpList().size();
				String[] idArray = new String[hsmNum];
				for (int i = 0; i < hsmNum; i++) {
					// 分离出端口号与ip
					int port = this.port;
					String serverid = configuration.getIpList().get(i);
					String ip;
					if(serverid.contains(":")){
						String[] split = serverid.split(":");
						ip=split[0];
						if(RegexUtils.isIpV4(ip)) {
							port = Integer.parseInt(split[1]);
						}else{
							ip=serverid;
						}
					}else{
						ip = serverid;
					}

					idArray[i] = ip + ":" + port;
					Client client = new Client(ip, port, this.readTimeout, this.maxWaitTime);
					sharding.addClient(client);
					addAvailableClient(client);
				}
				this.ipIdList = idArray;
			}else{
				// Each IPi entry that fails leaves a null slot in ipIdlist, which getClient skips.
				this.hsmNum = Integer.valueOf(PropertyUtils.getValue("HSMNUM")).intValue();
				this.port = Integer.valueOf(PropertyUtils.getValue("PORT")).intValue();
				this.readTimeout= Integer.valueOf(PropertyUtils.getValue("TIMEOUT")).intValue();
				this.maxWaitTime= Integer.valueOf(PropertyUtils.getValue("WAITTIME")).intValue();
				this.loadBalanceMode = Integer.valueOf(PropertyUtils.getValue("LOADBALANCE", "0")).intValue();
				monitorTime = Integer.valueOf(PropertyUtils.getValue("MONITORTIME", "5000")).intValue();
				String[] ipIdlist = new String[this.hsmNum];
				String ip = "";
				int port = this.port;


				for (int i = 0; i < this.hsmNum; i++) {
					port = this.port;
					try {
						// 分离出端口号与ip
						String serverid = PropertyUtils.getValue("IP" + i);
						if(serverid.contains(":")){
							String[] split = serverid.split(":");
							ip=split[0];
							if(RegexUtils.isIpV4(ip)) {
								port = Integer.parseInt(split[1]);
							}else{
								ip=serverid;
							}
						}else{
							ip = serverid;
						}

						Client client = new Client(ip, port, this.readTimeout, this.maxWaitTime);
						sharding.addClient(client);
						addAvailableClient(client);
						ipIdlist[i] = (ip + ":" + port);
					} catch (Exception e) {
						// Logs the failed entry and moves on, so one bad entry does not stop the
						// remaining hosts from being set up.
						logger.error("获取配置IP地址异常,获取配置项为：[IP" + i + "]," +
								"IP值为:" + ip + "," + "[端口为：" + port +"]");
					}
				}

				this.ipIdList = ipIdlist;
			}
			// A monitor time of -1 disables the background ClientMonitorDaemon; the property
			// default is 5000.
			if (monitorTime != -1) {
				ClientMonitorDaemon.setInterval(monitorTime);
				ClientMonitorDaemon.init();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens a connector only to test reachability. The client is added to the available set only
	 * if that succeeds, and the connector is always disposed in finally so the probe connection is
	 * not kept.
	 */
	private void addAvailableClient(Client client) {
		try {
			client.initConnector(false);
			sharding.addAvailableClient(client);
		} catch (Exception e) {
			// an unreachable client is simply not marked available
		}finally{
			client.disposeConnector();
		}
	}

	public Client getClient(){

		// Mode 0 is failover by list order. The first host that connects is returned. The full
		// list is retried hsmNum times before giving up, and with hsmNum 0 it throws at once.
		if(this.loadBalanceMode==0){
			for (int i = 0; i < this.hsmNum; i++) {
				// 处理异常ip
				for (String id : this.ipIdList) {
					if (id == null) {
						continue;
					}
					// lastIndexOf keeps hosts that contain colons whole, so "fe80::1:8000" splits
					// into "fe80::1" and 8000.
					int sep = id.lastIndexOf(':');
					String ip = id.substring(0, sep);
					int port = Integer.parseInt(id.substring(sep + 1));
					try {
						Client client = new Client(ip, port, this.readTimeout, this.maxWaitTime);
						client.initConnector(false);
						return client;
					} catch (Exception e) {
						logger.warn("客户端密码机连接异常，密码机信息:[ip:"+ip+" 端口:"+port+"]"+e.getMessage());
						continue;
					}
				}
			}
			throw new HSMException("所有加密机连接均异常，请检查网络情况");
		}

		// Sharding only supplies the host and port. A new Client is built and connected for each
		// call, and a connection failure is rethrown as HSMException.
		Client chooseClient = sharding.getLoadBalanceClient(this.loadBalanceMode);
		String ip = chooseClient.getIp();
		int port = chooseClient.getPort();
		Client client =null;
		try {
			client = new Client(ip, port, this.readTimeout, this.maxWaitTime);
			if(logger.isDebugEnabled()) {
				logger.debug("------------负载模式：hsm ip is " + client.getIp() + "------------");
			}
			client.initConnector(false);
			return client;
		} catch (Exception e) {
			logger.warn("客户端密码机连接异常，密码机信息:[ip:"+ip+" 端口:"+port+"]"+e.getMessage());
			throw new HSMException("客户端密码机连接异常，密码机信息:[ip:"+ip+" 端口:"+port+"]"+e.getMessage());
		}
	}

}
