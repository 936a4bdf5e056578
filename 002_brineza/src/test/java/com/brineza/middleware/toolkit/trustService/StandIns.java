/*
 * Starts the TrustServers on port 0, which picks a free port, before the test class runs and stops
 * them after it; servers() and url() give usable values only between those two calls.
 */
package com.brineza.middleware.toolkit.trustService;

import org.junit.rules.ExternalResource;

import stubs.trust.TrustServers;

/**
 * 信任服务替身，作为测试类的 @ClassRule 在空闲端口上启动与停止
 */
public class StandIns extends ExternalResource {

	private TrustServers servers;

	@Override
	protected void before() throws Throwable {
		servers = TrustServers.start(0);
	}

	@Override
	protected void after() {
		servers.stop();
	}

	public TrustServers servers() {
		return servers;
	}

	/** address of a stand-in, e.g. "/auth" */
	public String url(String path) {
		return servers.url(path);
	}
}
