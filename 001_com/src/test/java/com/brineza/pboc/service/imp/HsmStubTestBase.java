package com.brineza.pboc.service.imp;

import com.brineza.pboc.hsm.entity.Configuration;
import com.brineza.pboc.mina.client.Client;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;

import stubs.hsm.HsmStub;

/**
 * Starts the HSM stand-in on a free port for each test and points the pool and a client at it.
 */
public abstract class HsmStubTestBase {

	protected HsmStub hsm;
	protected Client client;
	protected final HSMWSTApiServiceImp imp = new HSMWSTApiServiceImp();

	@Before
	public void start() throws Exception {
		hsm = new HsmStub("127.0.0.1", 0);
		Configuration.getInstance().initConfig(Collections.singletonList("127.0.0.1"), hsm.getPort(), 1, 5, 5, "1");
		client = new Client("127.0.0.1", hsm.getPort(), 5, 5);
		client.initConnector(false);
	}

	@After
	public void stop() throws Exception {
		client.disposeConnector();
		hsm.close();
		Configuration.getInstance().resetConfig();
	}
}
