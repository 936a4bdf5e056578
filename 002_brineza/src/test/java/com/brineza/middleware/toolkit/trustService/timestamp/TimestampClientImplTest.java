package com.brineza.middleware.toolkit.trustService.timestamp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brineza.bouncycastle.crypto.digests.SHA1Digest;
import com.brineza.bouncycastle.crypto.digests.SM3Digest;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.timestamp.support.vo.Timestamp;
import com.brineza.middleware.toolkit.trustService.timestamp.support.vo.TimestampVerifyResult;

import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.trust.TrustServers;

/**
 * 时间戳：httpclient3与httpclient4两种实现，对时间戳服务替身
 */
public class TimestampClientImplTest {

	static final String SHA1 = "1.3.14.3.2.26";
	static final String SM3 = "1.2.156.10197.1.401";
	static final String VENDOR = "1.2.156.197.1.1000.7";

	static TrustServers servers;

	@BeforeClass
	public static void start() throws Exception {
		servers = TrustServers.start(0);
	}

	@AfterClass
	public static void stop() {
		servers.stop();
	}

	static byte[] sha1(String text) throws Exception {
		byte[] m = text.getBytes("UTF-8");
		SHA1Digest d = new SHA1Digest();
		d.update(m, 0, m.length);
		byte[] h = new byte[d.getDigestSize()];
		d.doFinal(h, 0);
		return h;
	}

	static byte[] sm3(String text) throws Exception {
		byte[] m = text.getBytes("UTF-8");
		SM3Digest d = new SM3Digest();
		d.update(m, 0, m.length);
		byte[] h = new byte[d.getDigestSize()];
		d.doFinal(h, 0);
		return h;
	}

	static com.brineza.middleware.toolkit.trustService.timestamp.httpclient4.impl.TimestampClientImpl httpclient4() {
		return new com.brineza.middleware.toolkit.trustService.timestamp.httpclient4.impl.TimestampClientImpl(servers.url("/tsa"));
	}

	static List<TimestampClient> clients() {
		return Arrays.<TimestampClient>asList(
				new com.brineza.middleware.toolkit.trustService.timestamp.impl.TimestampClientImpl(servers.url("/tsa")), httpclient4());
	}

	@Test
	public void applyThenVerify() throws Exception {
		byte[] hash = sha1("Example");
		for (TimestampClient client : clients()) {
			Timestamp ts = client.apply(SHA1, hash, true);
			assertEquals(SHA1, ts.getHashAlgorithmOid());
			assertArrayEquals(hash, ts.getHashedMessage());
			assertEquals("0", client.verify(hash, ts.getTimestampToken()).getStatusCode());

			TimestampVerifyResult wrong = client.verify(sha1("Example!"), ts.getTimestampToken());
			assertNotEquals("0", wrong.getStatusCode());
		}
	}

	@Test
	public void applyNewWithSm3AndTheVendorDigest() throws Exception {
		for (String oid : new String[] { SM3, VENDOR }) {
			byte[] hash = sm3(oid);
			Timestamp ts = httpclient4().applyNew(oid, hash, false);
			assertEquals(oid, ts.getHashAlgorithmOid());
			assertArrayEquals(hash, ts.getHashedMessage());
			assertEquals("0", httpclient4().verify(hash, ts.getTimestampToken()).getStatusCode());
		}
	}

	@Test
	public void verifyNewReadsTheSignedResult() throws Exception {
		byte[] hash = sm3("Example");
		Timestamp ts = httpclient4().apply(SM3, hash);
		assertEquals("0", httpclient4().verifyNew(hash, ts.getTimestampToken(), false, null).getStatusCode());
		assertNotEquals("0", httpclient4().verifyNew(sm3("other"), ts.getTimestampToken(), false, null).getStatusCode());
	}

	@Test
	public void refusedRequest() throws Exception {
		byte[] hash = sha1("Example");
		assertNull(clients().get(0).apply("1.2.3.4", hash));
		try {
			httpclient4().apply("1.2.3.4", hash);
			fail();
		} catch (TrustServiceException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("申请时间戳出错"));
		}
	}
}
