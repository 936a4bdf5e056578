package com.brineza.pboc.service;

import com.brineza.pboc.hsm.entity.Configuration;
import com.brineza.pboc.mina.client.Client;

import java.io.IOException;
import java.util.Collections;
import java.util.Random;

import org.junit.After;
import org.junit.Before;

import stubs.hsm.HsmStub;

/**
 * Test support: one HSM stand-in (stubs.hsm.HsmStub) on a free port for the whole run, the
 * configuration pointed at it in code, and one connection per test (the pool and the load
 * balancer are singletons that other tests fill with their own HSMs).
 */
public abstract class HsmStandIn {

	/**
	 * Started on first use and kept for the rest of the run.
	 */
	private static HsmStub hsm;

	protected Client client;

	@Before
	public void connect() {
		client = client();
	}

	@After
	public void disconnect() {
		release(client);
	}

	/** n bytes, the same for the same n. */
	protected static byte[] bytes(int n) {
		byte[] b = new byte[n];
		new Random(n).nextBytes(b);
		return b;
	}

	/** A connection to the stand-in; close it with {@link #release(Client)}. */
	public static synchronized Client client() {
		// The lock keeps concurrent callers from starting two stubs.
		if (hsm == null) {
			try {
				hsm = new HsmStub("127.0.0.1", 0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		// Re-pointed on every call, since other tests reset the Configuration singleton.
		Configuration.getInstance().initConfig(Collections.singletonList("127.0.0.1"), hsm.getPort(), 2, 30, 5, "1", 0, -1);
		// a read timeout of 30 s: making a long RSA key takes the stand-in seconds
		Client client = new Client("127.0.0.1", hsm.getPort(), 30, 5);
		client.initConnector(false);
		return client;
	}

	public static void release(Client client) {
		client.disposeConnector();
	}
}
