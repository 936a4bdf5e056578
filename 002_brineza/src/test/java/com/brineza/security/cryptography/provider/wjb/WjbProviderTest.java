package com.brineza.security.cryptography.provider.wjb;

import com.brineza.bouncycastle.operator.DigestCalculator;
import com.brineza.security.cryptography.PublicKey;
import com.brineza.security.cryptography.provider.Signer;
import com.brineza.security.cryptography.provider.Verifier;
import com.brineza.security.util.Util;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * WJB设备的签名器、验签器与摘要的提供者
 */
public class WjbProviderTest {
	static final String PARAMS = WjbDeviceTest.PARAMS;
	static final byte[] DATA = WjbDeviceTest.DATA;

	@Test
	public void providersHandOutSignersAndVerifiersOfEachRegisteredAlgorithm() throws Exception {
		PublicKey pk = new WjbDevice("WjbEcc", PARAMS).exportPublicKey(0);
		for (String oid : new String[] { "1.2.840.113549.1.1.5", "1.2.156.197.1.1000.11", Util.tooXX_S6_publicRZSign.getId() }) {
			Signer signer = new WjbSignerProvider().getObject(oid, PARAMS);
			byte[] sig = signer.setData(DATA).getSignature();
			Verifier verifier = new WjbVerifierProvider().getObject(oid, PARAMS);
			assertTrue(oid, verifier.update(pk).setOrginalData(DATA).verify(sig));
			assertFalse(oid, verifier.setOrginalData("other data".getBytes()).verify(sig));
		}
		Signer ecc = new WjbSignerProvider().getObject("1.2.156.197.1.1000.11", PARAMS);
		assertEquals("1.2.156.197.1.1000.11", ecc.getAlgorithmIdentifier().getAlgorithm().getId());
	}

	@Test
	public void digestProviderHashesOnTheDevice() throws Exception {
		DigestCalculator digest = new DigestProvider().getObject("1.2.156.197.1.1000.7", PARAMS);
		digest.getOutputStream().write(DATA);
		assertArrayEquals(WjbDeviceTest.sm3(DATA), digest.getDigest());
	}
}
