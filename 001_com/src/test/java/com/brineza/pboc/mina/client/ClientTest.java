/*
 * Connects one Client to an HsmStub and cuts the keep-alive interval and the idle time to one
 * second, so a heartbeat goes out soon. It waits for the 103 bytes of the heartbeat reply. It then
 * checks that the next Concrete_10 call gets its own 9-byte reply and not the leftover heartbeat
 * answer.
 */
package com.brineza.pboc.mina.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brineza.pboc.hsm.command.wst.Concrete_10;
import com.brineza.pboc.hsm.entity.Configuration;

import java.util.Collections;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.junit.After;
import org.junit.Test;

import stubs.hsm.HsmStub;

public class ClientTest {

	@After
	public void resetConfig() {
		Configuration.getInstance().resetConfig();
	}

	@Test
	public void heartbeatReplyIsTakenByTheKeepAliveFilterNotByTheNextCall() throws Exception {
		try (HsmStub hsm = new HsmStub("127.0.0.1", 0)) {
			Configuration.getInstance().initConfig(Collections.singletonList("127.0.0.1"), hsm.getPort(), 1, 5, 5, "1");
			Client client = new Client("127.0.0.1", hsm.getPort(), 5, 5);
			client.initConnector(false);
			try {
				IoSession session = client.getIoSession();
				// heartbeat after 1 s idle instead of 15 s
				((KeepAliveFilter) session.getFilterChain().get("keepAlive")).setRequestInterval(1);
				session.getConfig().setIdleTime(IdleStatus.BOTH_IDLE, 1);
				// Polls every 100 ms, at most 50 times (about 5 s), until the session has read the
				// whole heartbeat reply.
				for (int i = 0; i < 50 && session.getReadBytes() < 103; i++) {
					Thread.sleep(100);
				}
				assertEquals("heartbeat 00 01 02 answered by 00 65 54 + device info", 103, session.getReadBytes());

				byte[] reply = new Concrete_10(8).getResponseData(client, null, 2).getData();
				assertEquals(9, reply.length);
				assertEquals(0x54, reply[0]);
				assertTrue(client.isActive());
			} finally {
				client.disposeConnector();
			}
		}
	}
}
