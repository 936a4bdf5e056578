/*
 * Builds the pool from a properties file that names one HsmStub. It then lends connections three
 * ways, releasing each before the next: the next free one, all of them, and the one for a given
 * address and port. After destory the lent connection's session is closed, and getClient throws a
 * RuntimeException because the pool is no longer initialised.
 */
package com.brineza.pboc.mina.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brineza.pboc.hsm.command.wst.Concrete_10;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.hsm.HsmStub;

public class ClientThreadPoolTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void poolFromConfigFileLendsWorkingConnections() throws Exception {
		try (HsmStub hsm = new HsmStub("127.0.0.1", 0)) {
			File config = folder.newFile("hsminfo0901.properties");
			Files.write(config.toPath(), Arrays.asList("HSMNUM=1", "IP0=127.0.0.1:" + hsm.getPort(), "MAXSIZE=2",
					"TIMEOUT=5", "WAITTIME=5", "MONITORTIME=-1", "DATAHASLENGTH=1"));

			ClientThreadPool pool = ClientThreadPool.getInstance(config.getPath());
			pool.initClient();

			Client client = pool.getClient();
			byte[] reply = new Concrete_10(16).getResponseData(client, null, 2).getData();
			// The reply is 0x54 followed by 16 more bytes, one more than the argument;
			// Concrete_10(8) gives 9 bytes the same way.
			assertEquals(17, reply.length);
			assertEquals(0x54, reply[0]);
			pool.release(client);

			List<Client> all = pool.getAllClient();
			assertEquals(1, all.size());
			assertEquals(hsm.getPort(), all.get(0).getPort());
			pool.release(all.get(0));

			Client byAddress = pool.getClient("127.0.0.1", hsm.getPort());
			assertTrue(byAddress.isActive());
			pool.release(byAddress);

			pool.destory();
			// The session of a connection lent and released earlier is closed by destory, not just
			// the idle ones.
			assertFalse(client.getIoSession().isConnected());
			try {
				pool.getClient();
				fail("pool still lends after destory");
			} catch (RuntimeException e) {
				// expected: not initialised
			}
		}
	}
}
