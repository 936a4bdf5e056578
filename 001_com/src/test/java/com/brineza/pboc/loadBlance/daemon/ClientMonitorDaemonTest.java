/*
 * Registers two clients backed by HsmStub instances with the Sharding singleton. It runs one
 * ClientMonitorDaemon pass after each change: both HSMs up, the second closed, then a new stub
 * listening again on the second's port. After each pass the available-client list must match the
 * current state of the HSMs.
 */
package com.brineza.pboc.loadBlance.daemon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brineza.pboc.hsm.entity.Configuration;
import com.brineza.pboc.loadBlance.Sharding;
import com.brineza.pboc.mina.client.Client;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import stubs.hsm.HsmStub;

public class ClientMonitorDaemonTest {

	// addresses of this machine that no other test registers with the Sharding singleton
	private static final String FIRST = "127.0.0.3";
	private static final String SECOND = "127.0.0.4";

	@After
	public void resetConfig() {
		Configuration.getInstance().resetConfig();
	}

	@Test
	public void monitorMarksAStoppedHsmUnavailableAndARestartedOneAvailable() throws Exception {
		try (HsmStub first = new HsmStub(FIRST, 0)) {
			HsmStub second = new HsmStub(SECOND, 0);
			// The port is kept so that the restarted stub listens on the same port the registered
			// client dials.
			int port = second.getPort();
			Configuration.getInstance().initConfig(Arrays.asList(FIRST, SECOND), port, 1, 5, 5, "1");
			Sharding sharding = Sharding.getInstance();
			sharding.addClient(new Client(FIRST, first.getPort(), 5, 5));
			sharding.addClient(new Client(SECOND, port, 5, 5));

			ClientMonitorDaemon.runMonitor();
			assertTrue(sharding.containAvailableClient(FIRST));
			assertTrue(sharding.containAvailableClient(SECOND));

			second.close();
			ClientMonitorDaemon.runMonitor();
			assertTrue(sharding.containAvailableClient(FIRST));
			assertFalse(sharding.containAvailableClient(SECOND));

			// Binding the old port again lets the monitor reach the same registered client without
			// adding a new one.
			try (HsmStub restarted = new HsmStub(SECOND, port)) {
				ClientMonitorDaemon.runMonitor();
				assertTrue(sharding.containAvailableClient(SECOND));
			}
		}
	}
}
