/*
 * Generates a 2048-bit RSA key pair with the JDK and sends each key through DataConverUtil's
 * to-REF and back conversions, checking that nothing is lost.
 */
package com.brineza.pboc.util;

import static org.junit.Assert.assertEquals;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;

/** The RSA conversions of DataConverUtil between JDK keys and the REF structures. */
public class DataConverUtilRsaTest {

	@Test
	public void refConversionsGiveTheKeysBack() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();

		RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();
		// The public key is compared by modulus and public exponent, the two values an RSA public
		// key carries.
		RSAPublicKey back = (RSAPublicKey) DataConverUtil.RSARef2PublicKeyrel(DataConverUtil.RSAPublicKey2Refrel(publicKey));
		assertEquals(publicKey.getModulus(), back.getModulus());
		assertEquals(publicKey.getPublicExponent(), back.getPublicExponent());

		RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) pair.getPrivate();
		RSAPrivateCrtKey backPrivate = (RSAPrivateCrtKey) DataConverUtil.RSARef2PrivateKeyrel(DataConverUtil.RSAPrivateKey2Refrel(privateKey));
		// The private key is compared whole with equals, so the CRT key built back must equal the
		// generated one.
		assertEquals(privateKey, backPrivate);
	}
}
