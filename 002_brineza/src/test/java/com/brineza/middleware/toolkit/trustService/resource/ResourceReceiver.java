package com.brineza.middleware.toolkit.trustService.resource;

import com.brineza.middleware.toolkit.trustService.commons.data.TrustServiceResponse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * 接收RMS资源推送的业务应用：Jetty中的servlet在 /saveresource 上调用saveResource，收到的资源留在received中
 */
public class ResourceReceiver extends AbstractResourceSynchronizationTemplate {

	/** resourcesPersistence收到的资源，按推送顺序 */
	public final List<Map<String, Object>> received = new CopyOnWriteArrayList<Map<String, Object>>();
	private final boolean print;
	private Server server;

	public ResourceReceiver(boolean print) {
		this.print = print;
	}

	@Override
	protected boolean resourcesPersistence(Map<String, Object> resourceMap, TrustServiceResponse response) {
		received.add(resourceMap);
		if (print) {
			System.out.println(resourceMap);
		}
		return true;
	}

	/** 在127.0.0.1:port(0为空闲端口)上启动，验签与回复签名用给定证书(null为明文)，返回接收地址 */
	public String start(int port, final byte[] rmsCert, final byte[] appCert) throws Exception {
		server = new Server(new InetSocketAddress("127.0.0.1", port));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				// The plain form is used only when both certificates are null; if either is set,
				// both are passed to the checking form, even one that is null.
				if (rmsCert == null && appCert == null) {
					saveResource(req, resp);
				} else {
					saveResource(req, resp, rmsCert, appCert);
				}
			}
		}), "/saveresource");
		server.setHandler(context);
		server.start();
		// With port 0 the real port is read from the connector after start, so the returned URL
		// points at the bound port.
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/saveresource";
	}

	public void stop() throws Exception {
		server.stop();
	}

	/** 参数：端口(默认9000，ResourceForTest的推送地址) */
	public static void main(String[] args) throws Exception {
		String url = new ResourceReceiver(true).start(args.length > 0 ? Integer.parseInt(args[0]) : 9000, null, null);
		System.out.println("接收资源推送: " + url);
	}
}
