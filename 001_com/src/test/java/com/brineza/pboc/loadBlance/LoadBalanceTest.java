package com.brineza.pboc.loadBlance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brineza.pboc.hsm.command.wst.Concrete_10;
import com.brineza.pboc.hsm.entity.Configuration;
import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.mina.client.ClientThreadPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.hsm.HsmStub;

/** The pool over two HSMs, 127.0.0.1 and 127.0.0.2, configured in code. */
public class LoadBalanceTest {

	private HsmStub hsm1;
	private HsmStub hsm2;
	private ClientThreadPool pool = ClientThreadPool.getInstance();

	@Before
	public void start() throws Exception {
		hsm1 = new HsmStub("127.0.0.1", 0);
		hsm2 = new HsmStub("127.0.0.2", 0);
	}

	@After
	public void stop() throws Exception {
		pool.destory();
		Sharding.getInstance().getClientList().clear();
		Sharding.getInstance().getAvailableClientList().clear();
		Configuration.getInstance().resetConfig();
		hsm1.close();
		hsm2.close();
	}

	private void init(int mode) throws Exception {
		pool.destory();
		Sharding.getInstance().getClientList().clear();
		Sharding.getInstance().getAvailableClientList().clear();
		Configuration.getInstance().resetConfig();
		Configuration.getInstance().initConfig(
				Arrays.asList("127.0.0.1:" + hsm1.getPort(), "127.0.0.2:" + hsm2.getPort()), 6666, 1, 5, 5, "1", mode, -1);
		pool.initClient();
	}

	/** The HSM of each of n calls; each lent connection answers a command. */
	private List<String> pick(int n) {
		List<String> ips = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			Client client = pool.getClient();
			try {
				// Only the calls at i = 0, 50, 100 and 150 send a command; the others just record
				// which HSM lent the connection.
				if (i % 50 == 0) {
					assertEquals(0x54, new Concrete_10(4).getResponseData(client, null, 2).getData()[0]);
				}
				ips.add(client.getIp());
			} finally {
				pool.release(client);
			}
		}
		return ips;
	}

	/**
	 * Counts adjacent pairs that differ: A A B B gives 1, and strict alternation over 20 calls
	 * gives 19.
	 */
	private static int changes(List<String> ips) {
		int changes = 0;
		for (int i = 1; i < ips.size(); i++) {
			if (!ips.get(i).equals(ips.get(i - 1))) {
				changes++;
			}
		}
		return changes;
	}

	@Test
	public void eachModeSpreadsCallsAsNamed() throws Exception {
		init(0); // MASTER
		assertEquals(0, changes(pick(20)));
		assertEquals("127.0.0.1", pick(1).get(0));

		init(1); // RANDOM
		List<String> ips = pick(60);
		assertTrue(ips.contains("127.0.0.1") && ips.contains("127.0.0.2"));

		init(2); // ROUND_ROBIN
		// Round robin over two HSMs switches on every call, so 20 picks give 19 changes.
		assertEquals(19, changes(pick(20)));

		init(3); // WEIGHT_RANDOM, both weigh 100
		ips = pick(60);
		assertTrue(ips.contains("127.0.0.1") && ips.contains("127.0.0.2"));

		init(4); // WEIGHT_ROUND_ROBIN: 100 in a row to each
		ips = pick(200);
		assertTrue(ips.contains("127.0.0.1") && ips.contains("127.0.0.2"));
		// With 100 picks in a row for each HSM, 200 picks change at most twice, depending on where
		// the run starts.
		assertTrue(changes(ips) <= 2);
	}

	@Test
	public void callsFailOverWhenAnHsmGoesDown() throws Exception {
		init(2);
		hsm2.close();
		// the pool drops it on lending its connection once that connection heard that it closed
		for (int i = 0; i < 500 && Sharding.getInstance().containAvailableClient("127.0.0.2"); i++) {
			pool.release(pool.getClient());
			Thread.sleep(20);
		}
		assertEquals(1, Sharding.getInstance().getAvailableClientList().size());
		for (String ip : pick(4)) {
			assertEquals("127.0.0.1", ip);
		}
	}
}
