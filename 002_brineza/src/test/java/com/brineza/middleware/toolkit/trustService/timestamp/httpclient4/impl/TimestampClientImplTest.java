/*
 * Tests the httpclient4 TimestampClientImpl against the timestamp server that the StandIns class
 * rule serves at /tsa. It reuses the SM3 and VENDOR OID constants and the sm3 helper from the
 * httpclient3 test. Each test builds a fresh client, applies for a token over a digest, then
 * checks the token with verify or verifyNew. Unlike the httpclient3 client, a refused request here
 * raises TrustServiceException instead of returning null.
 */
package com.brineza.middleware.toolkit.trustService.timestamp.httpclient4.impl;

import static com.brineza.middleware.toolkit.trustService.timestamp.impl.TimestampClientImplTest.SM3;
import static com.brineza.middleware.toolkit.trustService.timestamp.impl.TimestampClientImplTest.VENDOR;
import static com.brineza.middleware.toolkit.trustService.timestamp.impl.TimestampClientImplTest.sm3;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brineza.middleware.toolkit.trustService.StandIns;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.timestamp.support.vo.Timestamp;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * 时间戳（httpclient4）：对时间戳服务替身申请与验证，含新接口
 */
public class TimestampClientImplTest {

	/**
	 * As a class rule, the servers start once before the first test and stop after the last.
	 */
	@ClassRule
	public static StandIns servers = new StandIns();

	static TimestampClientImpl client() {
		return new TimestampClientImpl(servers.url("/tsa"));
	}

	@Test
	public void applyThenVerify() throws Exception {
		byte[] hash = sm3("Example");
		Timestamp ts = client().apply(SM3, hash, true);
		assertArrayEquals(hash, ts.getHashedMessage());
		assertEquals("0", client().verify(hash, ts.getTimestampToken()).getStatusCode());
		// Adding one character to the input changes the digest, so the same token must now give a
		// status other than "0", which these checks treat as success.
		assertNotEquals("0", client().verify(sm3("Example!"), ts.getTimestampToken()).getStatusCode());
	}

	@Test
	public void applyNewWithTheVendorDigest() throws Exception {
		// VENDOR serves both as the hash algorithm OID and as the text that is hashed with SM3;
		// the server must return it unchanged as the token's algorithm OID.
		byte[] hash = sm3(VENDOR);
		Timestamp ts = client().applyNew(VENDOR, hash, false);
		assertEquals(VENDOR, ts.getHashAlgorithmOid());
		assertArrayEquals(hash, ts.getHashedMessage());
		assertEquals("0", client().verify(hash, ts.getTimestampToken()).getStatusCode());
	}

	@Test
	public void verifyNewReadsTheSignedResult() throws Exception {
		byte[] hash = sm3("Example");
		Timestamp ts = client().apply(SM3, hash);
		// With false and a null certificate, verifyNew reports a mismatched digest through a
		// non-"0" status rather than throwing.
		assertEquals("0", client().verifyNew(hash, ts.getTimestampToken(), false, null).getStatusCode());
		assertNotEquals("0", client().verifyNew(sm3("other"), ts.getTimestampToken(), false, null).getStatusCode());
	}

	@Test
	public void verifyNewChecksTheSignatureWithTheServersCertificate() throws Exception {
		byte[] hash = sm3("Example");
		Timestamp ts = client().apply(SM3, hash);
		// With true, the token's signature is checked against the given certificate. The timestamp
		// server's own certificate passes, while the identity server's certificate makes the call
		// throw a message containing "验签失败".
		assertEquals("0", client().verifyNew(hash, ts.getTimestampToken(), true,
				servers.servers().getTimestamp().getCertificate()).getStatusCode());
		try {
			client().verifyNew(hash, ts.getTimestampToken(), true, servers.servers().getIdentity().getCertificate());
			fail();
		} catch (TrustServiceException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("验签失败"));
		}
	}

	@Test
	public void refusedRequestThrows() throws Exception {
		try {
			// The server refuses a request for this OID, and the client turns the refusal into an
			// exception whose message starts with "申请时间戳出错".
			client().apply("1.2.3.4", sm3("Example"));
			fail();
		} catch (TrustServiceException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("申请时间戳出错"));
		}
	}
}
