/*
 * Holds one TCP connection to a fixed ip and port through Apache MINA, with a mostly silenced
 * logging filter, a byte-array codec and a heartbeat filter in its chain. initConnector builds a
 * new connector and opens the session, and must succeed before receiveResult or isActive are used.
 * disposeConnector closes both, and initConnector can then be called again to reconnect. Requests
 * are synchronous: receiveResult writes a command and then blocks on a read future for the reply.
 * The master flag, weight and fault flag are plain state kept for the code that picks among
 * clients.
 */
package com.brineza.pboc.mina.client;

import com.brineza.pboc.mina.filter.ApiKeepAliveFilter;
import com.brineza.pboc.mina.iofilter.factory.ApiKeepAliveMessageFactory;
import com.brineza.pboc.mina.iofilter.factory.ByteArrayFactory;

import java.net.InetSocketAddress;

import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.ReadFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.logging.LogLevel;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Client {
	
	private static final Logger logger = LoggerFactory.getLogger(Client.class);

	/**
	 * Heartbeat interval in seconds, the unit KeepAliveFilter.setRequestInterval expects.
	 */
	private static final int HEART_BEAT_RATE = 15;

	/** 服务器ip */
	private String ip;

	/** 服务器port */
	private int port;

	/** 套接字地址 */
	private InetSocketAddress socket;

	/** 套接字连接连接器 */
	private IoConnector connector = null;

	/** 套接字会话 */
	private IoSession ioSession;

	/**读取超时时间*/
	private int readTimeout;
	
	/**握手超时时间*/
	private int maxWaitTime;
	
	/**主备设备 TRUE 主机 FALSE 备机*/
	private boolean master = true;
	
	/**权重*/
	private int weight = 100;
	
	/**故障*/
	private boolean isFault = false;

	/**
	 * 构造
	 * 
	 * @param svrIp
	 *            服务器ip
	 * @param svrPort
	 *            服务器端口
	 * @param sockTimeout
	 *            读取超时时间（秒）
	 * @param maxWaitTime
	 *            连接超时时间（秒）
	 */
	public Client(String svrIp, int svrPort, int sockTimeout, int maxWaitTime) {
		// The address is built once here and reused by every later initConnector call.
		this.socket = new InetSocketAddress(svrIp,
				svrPort);
		this.ip = svrIp;
		this.port = svrPort;
		this.readTimeout = sockTimeout;
		this.maxWaitTime = maxWaitTime;
	}

	/**
	 * 初始化连接器
	 * 
	 * @param isKeepLive
	 *            为true时连接失败不记录错误日志
	 */
	public void initConnector(boolean isKeepLive) {
		// A fresh connector and filter chain is built on every call, so a reconnect after
		// disposeConnector starts clean.
		connector = new NioSocketConnector();
		// Seconds are converted to milliseconds; for example, maxWaitTime 60 gives 60000 ms.
		connector.setConnectTimeoutMillis(maxWaitTime * 1000);
		// Only the listed events are silenced, so exceptions still reach the log through this
		// filter.
		LoggingFilter loggingFilter = new LoggingFilter();
		loggingFilter.setSessionCreatedLogLevel(LogLevel.NONE);
		loggingFilter.setSessionOpenedLogLevel(LogLevel.NONE);
		loggingFilter.setMessageReceivedLogLevel(LogLevel.NONE);
		loggingFilter.setMessageSentLogLevel(LogLevel.NONE);
		loggingFilter.setSessionIdleLogLevel(LogLevel.NONE);
		loggingFilter.setSessionClosedLogLevel(LogLevel.NONE);
		connector.getFilterChain().addLast("logger", loggingFilter);
		connector.getFilterChain().addLast(
				"codec",
				new ProtocolCodecFilter(new ByteArrayFactory(
						true)));

		SocketSessionConfig config = (SocketSessionConfig) connector
				.getSessionConfig();
		config.setReuseAddress(true);// 可重用地址
		config.setMaxReadBufferSize(65536);// 最大读取缓冲区为64k
		config.setReadBufferSize(65536 * 2);// 读取缓冲区128k，接收服务端命令用缓冲区，此空间可以大一点
		// With linger 0, close drops the connection at once instead of waiting to flush unsent
		// data.
		config.setSoLinger(0);// 设置了选项为0秒, 当调用close()时，连接立即断开
		// The write timeout reuses the read timeout value in seconds.
		config.setWriteTimeout(readTimeout);
		// Read operations must be enabled, or IoSession.read() in receiveResult throws
		// IllegalStateException.
		config.setUseReadOperation(true);

		// 此处设置心跳
		KeepAliveFilter keepAliveFilter = new ApiKeepAliveFilter(
				new ApiKeepAliveMessageFactory());
		keepAliveFilter.setRequestInterval(HEART_BEAT_RATE); // 心跳包执行间隔
		connector.getFilterChain().addLast("keepAlive", keepAliveFilter);
		connector.setHandler(new ClientHandler());
		ConnectFuture future = connector.connect(this.socket);
		// Blocks until the connect succeeds, fails or hits the connect timeout set above.
		future.awaitUninterruptibly();
		// 连接失败时释放连接器并抛出异常
		if (future.isDone() && !future.isConnected()) {
			disposeConnector();
			if (!isKeepLive) {
				logger.error(
						"Create socket connection failed. IP: [{}], Port: [{}]",
						ip, port);
			}
			throw new RuntimeException("Create socket connection failed. IP: [" + ip
					+ "], Port: [" + port + "]");
		}
		
		ioSession = future.getSession();
		ioSession.getConfig().setUseReadOperation(true);
		// A successful connect clears the fault flag, so a reconnect makes the client usable
		// again.
		setFault(false);
	}

	/**
	 * 发送并获取指令执行结果
	 * 
	 * @param command
	 *            指令
	 * @return 执行结果
	 */
	public byte[] receiveResult(byte[] command) {
		ioSession.resumeWrite();
		ioSession.write(command);
		ioSession.resumeRead();
		// Each read takes the next decoded message queued on the session.
		ReadFuture readFuture = ioSession.read();
		// The returned flag is true when the read completed and false on timeout; for example,
		// readTimeout 30 waits 30000 ms.
		boolean timeOut = readFuture.awaitUninterruptibly(readTimeout * 1000);
		if (!timeOut) {
			throw new RuntimeException("读取HSM数据超时,超时时间" + readTimeout + "秒.");
		}

		// The cast expects the codec's decoder to emit byte arrays.
		return (byte[]) readFuture.getMessage();
	}

	public boolean isActive() {
		// Both fields start null, so this needs a prior successful initConnector.
		return this.ioSession.isConnected() && this.connector.isActive();
	}

	/**
	 * 释放连接器
	 */
	public void disposeConnector() {
		// The null checks let this run before any connect, or after a failed one.
		if (ioSession != null) {
			// close(true) closes at once without flushing pending writes.
			CloseFuture closeFuture = ioSession.close(true);
			closeFuture.awaitUninterruptibly();
			if (closeFuture.isClosed()) {
				logger.debug("IO session has been closed.");
			} else {
				logger.error("Close io session error.");
			}
		}

		if (connector != null) {
			// false means the call does not wait for the connector's executor to terminate.
			connector.dispose(false);
			logger.debug("IO connector has been disposed.");
		}
	}

	public boolean isFault() {
		return isFault;
	}

	public void setFault(boolean isFault) {
		this.isFault = isFault;
	}

	public IoSession getIoSession() {
		return ioSession;
	}

	public void setIoSession(IoSession ioSession) {
		this.ioSession = ioSession;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public boolean isMaster() {
		return master;
	}

	public void setMaster(boolean master) {
		this.master = master;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

}
