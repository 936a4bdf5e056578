package com.brineza.pboc.service.imp;

import com.brineza.pboc.hsm.entity.Configuration;
import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.mina.client.ClientThreadPool;

import java.util.Collections;

import stubs.hsm.HsmStub;

/** Starts the HSM stand-in on a free port, points the pool at it and lends one connection. */
final class StandInHsm {

    private static HsmStub hsm;
    private static Client client;

    private StandInHsm() {
    }

    static Client start() throws Exception {
        hsm = new HsmStub("127.0.0.1", 0);
        // a read timeout of 30 s: making a long RSA key takes the stand-in seconds
        Configuration.getInstance().initConfig(Collections.singletonList("127.0.0.1"), hsm.getPort(), 1, 30, 5, "1", 0, -1);
        ClientThreadPool.getInstance().initClient();
        client = ClientThreadPool.getInstance().getClient();
        return client;
    }

    static void stop() throws Exception {
        ClientThreadPool.getInstance().release(client);
        ClientThreadPool.getInstance().destory();
        hsm.close();
    }
}
