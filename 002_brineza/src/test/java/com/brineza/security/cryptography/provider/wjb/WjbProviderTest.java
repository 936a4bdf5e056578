/*
 * Exercises the WJB signer, verifier and digest providers against keys held by WjbDevice. Each
 * test asks a provider for an object by algorithm OID plus a device parameter string, runs it over
 * DATA, and checks the result by a separate route: the JDK's Signature, the device's exported
 * public key, or an SM3 hash from WjbDeviceTest. PARAMS and DATA come from WjbDeviceTest, so both
 * suites address the same device setup, while RSA_PARAMS selects the RSA device. The certificate
 * test registers its provider under the name WjbEcc through the static
 * VerifierProvider.registProvider, and later lookups by that name use it.
 */
package com.brineza.security.cryptography.provider.wjb;

import com.brineza.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.brineza.bouncycastle.asn1.x500.X500Name;
import com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.brineza.bouncycastle.cert.X509v3CertificateBuilder;
import com.brineza.bouncycastle.operator.DigestCalculator;
import com.brineza.security.cryptography.PublicKey;
import com.brineza.security.cryptography.provider.Signer;
import com.brineza.security.cryptography.provider.Verifier;
import com.brineza.security.cryptography.provider.VerifierProvider;
import com.brineza.security.cryptography.x509.X509Certificate;
import com.brineza.security.util.Util;
import org.junit.Test;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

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
	static final String RSA_PARAMS = "5&11111111";

	@Test
	public void providersHandOutSignersAndVerifiersOfEachRegisteredAlgorithm() throws Exception {
		PublicKey pk = new WjbDevice("WjbEcc", PARAMS).exportPublicKey(0);
		// Both OIDs, the literal one and the one from Util's constant, must give signatures that
		// verify under the public key exported from key index 0.
		for (String oid : new String[] { "1.2.156.197.1.1000.11", Util.tooXX_S6_publicRZSign.getId() }) {
			Signer signer = new WjbSignerProvider().getObject(oid, PARAMS);
			byte[] sig = signer.setData(DATA).getSignature();
			Verifier verifier = new WjbVerifierProvider().getObject(oid, PARAMS);
			// update(pk) binds the key once. The next assertion swaps only the data on the same
			// verifier, so it also shows the key stays bound and that changed data fails.
			assertTrue(oid, verifier.update(pk).setOrginalData(DATA).verify(sig));
			assertFalse(oid, verifier.setOrginalData("other data".getBytes()).verify(sig));
		}
		// The signer must report the OID it was requested under, because a certificate builder
		// such as the one in selfSigned writes that identifier into the certificate.
		Signer ecc = new WjbSignerProvider().getObject("1.2.156.197.1.1000.11", PARAMS);
		assertEquals("1.2.156.197.1.1000.11", ecc.getAlgorithmIdentifier().getAlgorithm().getId());
	}

	@Test
	public void rsaDeviceSignsSha1WithRsaForTheJdkAndTheWjbRsaVerifier() throws Exception {
		// The signature comes from the provider, but the key comes from a separately built
		// WjbDevice. They match only because both use RSA_PARAMS and key index 0.
		byte[] sig = new WjbSignerProvider().getObject("1.2.840.113549.1.1.5", RSA_PARAMS).setData(DATA).getSignature();
		PublicKey pk = new WjbDevice("WjbRsa", RSA_PARAMS).exportPublicKey(0);
		Signature jdk = Signature.getInstance("SHA1withRSA");
		// pk.getEncoded() must be a DER SubjectPublicKeyInfo for X509EncodedKeySpec to accept it.
		// Passing the JDK check shows the device output is a standard SHA1withRSA signature.
		jdk.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pk.getEncoded())));
		jdk.update(DATA);
		assertTrue(jdk.verify(sig));
		Verifier verifier = new WjbVerifierProvider().getObject("1.2.840.113549.1.1.5", RSA_PARAMS);
		assertTrue(verifier.update(pk).setOrginalData(DATA).verify(sig));
		assertFalse(verifier.setOrginalData("other data".getBytes()).verify(sig));
	}

	@Test
	public void digestProviderHashesOnTheDevice() throws Exception {
		// Data goes in through the calculator's output stream, and getDigest returns the device
		// hash, which is compared with an SM3 computed off the device.
		DigestCalculator digest = new DigestProvider().getObject("1.2.156.197.1.1000.7", PARAMS);
		digest.getOutputStream().write(DATA);
		assertArrayEquals(WjbDeviceTest.sm3(DATA), digest.getDigest());
		// Second route: setParameters must come before get, because get takes only the
		// AlgorithmIdentifier.
		DigestCalculator byId = new DigestProvider().setParameters(PARAMS)
				.get(new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.197.1.1000.7")));
		byId.getOutputStream().write(DATA);
		assertArrayEquals(WjbDeviceTest.sm3(DATA), byId.getDigest());
	}

	@Test
	public void pkcs7SignatureOfASignerMadeWithParameters() throws Exception {
		Signer signer = new WjbSignerProvider().getObject("1.2.156.197.1.1000.11", PARAMS);
		// The flags match the attached form used in X509JobsTest, so verification at the next line
		// passes null data and null certificates and must find both inside p7.
		byte[] p7 = signer.genPKCS7Signature(DATA, new WjbDevice("WjbEcc", PARAMS).exportCert(0).getDer(), null, true, true, 0);
		assertTrue(signer.VerifyPKCS7Signature(null, p7, null));
	}

	@Test
	public void certificateSignedOnTheDeviceVerifiesWithTheWjbVerifierProvider() throws Exception {
		// Both roots are named CN=WJB root but come from different parameter strings, so other's
		// key differs and own must not verify against it.
		X509Certificate own = selfSigned(PARAMS), other = selfSigned("4&11111111");
		VerifierProvider provider = new WjbVerifierProvider().setParameter(PARAMS);
		assertTrue(own.verifyCert(own, true, provider));
		assertFalse(own.verifyCert(other, true, provider));
		VerifierProvider.registProvider("WjbEcc", provider);
		// The String overload finds the provider by the name just registered.
		assertTrue(own.verifyCert(own, true, "WjbEcc"));
	}

	/**
	 * Issuer and subject are both CN=WJB root, with serial 1, valid from one minute ago to one
	 * hour ahead. The key comes from key index 0 of the device and the signature is made on that
	 * same device, so the result is self-signed for params.
	 */
	private static X509Certificate selfSigned(String params) throws Exception {
		X500Name name = new X500Name("CN=WJB root");
		return new X509Certificate(new X509v3CertificateBuilder(name, BigInteger.ONE, new Date(System.currentTimeMillis() - 60000),
				new Date(System.currentTimeMillis() + 3600000), name, new WjbDevice("WjbEcc", params).exportPublicKey(0).getSubjectKeyInfo())
				.build(new WjbSignerProvider().getObject("1.2.156.197.1.1000.11", params)).getEncoded());
	}
}
