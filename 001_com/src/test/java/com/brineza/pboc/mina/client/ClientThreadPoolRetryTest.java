/*
 * Reserves a free port by opening and closing a ServerSocket, writes a properties file naming that
 * port, and loads it with PropertyUtils. The first initClient fails with a RuntimeException
 * because nothing listens there. After an HsmStub binds the same port, a second initClient on the
 * same pool instance succeeds, and its one connection answers Concrete_10.
 */
package com.brineza.pboc.mina.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brineza.pboc.hsm.command.wst.Concrete_10;
import com.brineza.pboc.util.PropertyUtils;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.hsm.HsmStub;

/** In a JVM of its own (the pool is one per JVM): a pool whose HSM was down at first is built on the next try. */
public class ClientThreadPoolRetryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void initialisationIsTriedAgainAfterAnHsmWasDown() throws Exception {
		int port;
		// The port is free again once the socket closes, so the first initialisation finds no
		// listener.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File config = folder.newFile("hsminfo0901.properties");
		Files.write(config.toPath(), Arrays.asList("HSMNUM=1", "IP0=127.0.0.1:" + port, "MAXSIZE=1", "TIMEOUT=5",
				"WAITTIME=5", "MONITORTIME=-1", "DATAHASLENGTH=1"));
		PropertyUtils.readProperties(config.getPath());
		ClientThreadPool pool = ClientThreadPool.getInstance();
		try {
			pool.initClient();
			fail("no HSM listens");
		} catch (RuntimeException expected) {
		}
		try (HsmStub hsm = new HsmStub("127.0.0.1", port)) {
			pool.initClient();
			List<Client> all = pool.getAllClient();
			assertEquals(0x54, new Concrete_10(8).getResponseData(all.get(0), null, 2).getData()[0]);
			pool.release(all.get(0));
			pool.destory();
		}
	}
}
