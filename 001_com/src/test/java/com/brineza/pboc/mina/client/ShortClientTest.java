/*
 * Writes properties files for ShortClient and checks that getClient hands back a connected Client,
 * which the caller disposes. In master mode (LOADBALANCE=0), the first HSM entry is missing and
 * the second is on a port nobody listens on, so the client returned is the third, 127.0.0.1.
 */
package com.brineza.pboc.mina.client;

import static org.junit.Assert.assertEquals;

import com.brineza.pboc.hsm.command.wst.Concrete_10;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.hsm.HsmStub;

public class ShortClientTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Names the addresses IP0, IP1 and so on by position and leaves out a null. A gap in the
	 * numbering stays, while HSMNUM still counts the missing entry.
	 */
	private String config(String... ips) throws Exception {
		List<String> lines = new ArrayList<String>(Arrays.asList("HSMNUM=" + ips.length, "PORT=1", "TIMEOUT=5",
				"WAITTIME=5", "LOADBALANCE=0", "MONITORTIME=-1", "DATAHASLENGTH=1"));
		for (int i = 0; i < ips.length; i++) {
			if (ips[i] != null) {
				lines.add("IP" + i + "=" + ips[i]);
			}
		}
		File file = folder.newFile();
		Files.write(file.toPath(), lines);
		return file.getPath();
	}

	@Test
	public void shortClientConnectsPerCall() throws Exception {
		try (HsmStub hsm = new HsmStub("127.0.0.1", 0)) {
			Client client = ShortClient.getInstance(config("127.0.0.1:" + hsm.getPort())).getClient();
			try {
				byte[] reply = new Concrete_10(8).getResponseData(client, null, 2).getData();
				assertEquals(9, reply.length);
				assertEquals(0x54, reply[0]);
			} finally {
				client.disposeConnector();
			}
		}
	}

	@Test
	public void masterModeSkipsAnHsmThatIsMissingOrDown() throws Exception {
		int downPort;
		// Closing the socket frees the port, so nothing listens there when ShortClient tries it.
		try (ServerSocket s = new ServerSocket(0)) {
			downPort = s.getLocalPort();
		}
		try (HsmStub hsm = new HsmStub("127.0.0.1", 0)) {
			Client client = ShortClient.getInstance(config(null, "127.0.0.2:" + downPort, "127.0.0.1:" + hsm.getPort())).getClient();
			try {
				assertEquals("127.0.0.1", client.getIp());
				assertEquals(0x54, new Concrete_10(8).getResponseData(client, null, 2).getData()[0]);
			} finally {
				client.disposeConnector();
			}
		}
	}
}
