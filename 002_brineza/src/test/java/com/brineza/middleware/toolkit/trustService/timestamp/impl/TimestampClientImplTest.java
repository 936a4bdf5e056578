/*
 * Tests the httpclient3 TimestampClientImpl against the /tsa server of the StandIns class rule
 * using a SHA-1 digest. It also holds the OID constants and the SHA-1 and SM3 digest helpers that
 * the httpclient4 test imports statically. Here a refused request gives null instead of an
 * exception.
 */
package com.brineza.middleware.toolkit.trustService.timestamp.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.brineza.bouncycastle.crypto.Digest;
import com.brineza.bouncycastle.crypto.digests.SHA1Digest;
import com.brineza.bouncycastle.crypto.digests.SM3Digest;
import com.brineza.middleware.toolkit.trustService.StandIns;
import com.brineza.middleware.toolkit.trustService.timestamp.TimestampClient;
import com.brineza.middleware.toolkit.trustService.timestamp.support.vo.Timestamp;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * 时间戳（httpclient3）：对时间戳服务替身申请与验证
 */
public class TimestampClientImplTest {

	/**
	 * The client must return SHA1 unchanged as the token's hash algorithm OID, and SM3 and VENDOR
	 * are shared with the httpclient4 test.
	 */
	public static final String SHA1 = "1.3.14.3.2.26";
	public static final String SM3 = "1.2.156.10197.1.401";
	public static final String VENDOR = "1.2.156.197.1.1000.7";

	@ClassRule
	public static StandIns servers = new StandIns();

	/**
	 * The text is encoded as UTF-8, so non-ASCII input hashes the same regardless of the platform
	 * charset. The output length comes from getDigestSize: 20 bytes for SHA-1 and 32 for SM3. Each
	 * caller passes a new Digest, because doFinal finishes the digest.
	 */
	static byte[] digest(Digest d, String text) throws Exception {
		byte[] m = text.getBytes("UTF-8");
		d.update(m, 0, m.length);
		byte[] h = new byte[d.getDigestSize()];
		d.doFinal(h, 0);
		return h;
	}

	public static byte[] sha1(String text) throws Exception {
		return digest(new SHA1Digest(), text);
	}

	public static byte[] sm3(String text) throws Exception {
		return digest(new SM3Digest(), text);
	}

	@Test
	public void applyThenVerify() throws Exception {
		TimestampClient client = new TimestampClientImpl(servers.url("/tsa"));
		byte[] hash = sha1("Example");
		Timestamp ts = client.apply(SHA1, hash, true);
		assertEquals(SHA1, ts.getHashAlgorithmOid());
		assertArrayEquals(hash, ts.getHashedMessage());
		assertEquals("0", client.verify(hash, ts.getTimestampToken()).getStatusCode());
		assertNotEquals("0", client.verify(sha1("Example!"), ts.getTimestampToken()).getStatusCode());
	}

	@Test
	public void refusedRequestGivesNull() throws Exception {
		// The same unknown OID that makes the httpclient4 client throw produces null from this
		// client.
		assertNull(new TimestampClientImpl(servers.url("/tsa")).apply("1.2.3.4", sha1("Example")));
	}
}
