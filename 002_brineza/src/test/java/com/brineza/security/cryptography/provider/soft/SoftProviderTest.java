/*
 * Exercises the soft signer, verifier, digest and key-generator classes both directly and through
 * SignerProvider, VerifierProvider and DigestProvider, with SM2 at index 0 and RSA at index 1.
 * create builds one SoftDevice per algorithm and keeps its parameter string. Signers and verifiers
 * built from the same string then use that device's keys, and the device can check their output.
 * Algorithm names, key sizes, MSG and the certificate helpers come from SoftDeviceTest.
 */
package com.brineza.security.cryptography.provider.soft;

import com.brineza.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.brineza.bouncycastle.operator.DigestCalculator;
import com.brineza.bouncycastle.util.encoders.Hex;
import com.brineza.security.cryptography.KeyPair;
import com.brineza.security.cryptography.PrivateKeyFactory;
import com.brineza.security.cryptography.PublicKeyFactory;
import com.brineza.security.cryptography.provider.Device;
import com.brineza.security.cryptography.provider.Signer;
import com.brineza.security.cryptography.provider.SignerProvider;
import com.brineza.security.cryptography.provider.Verifier;
import com.brineza.security.cryptography.provider.VerifierProvider;
import com.brineza.security.cryptography.x509.X509Certificate;
import com.brineza.security.exception.BrinezaCryptographyException;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * 软件方式的签名器、验签器、摘要、密钥生成器及其提供者
 */
public class SoftProviderTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * These are the signature algorithm OIDs that each signer reports and that the providers are
	 * keyed by, in the same index order as devices.
	 */
	static final String[] SIGN_OIDS = { "1.2.156.10197.1.501", "1.2.840.113549.1.1.5" };
	static final byte[] MSG = SoftDeviceTest.MSG;
	static String[] params = new String[2];
	static Device[] devices = new Device[2];

	@BeforeClass
	public static void create() throws Exception {
		for (int i = 0; i < 2; i++) {
			params[i] = tmp.newFolder().getPath() + "&" + SoftDeviceTest.BITS[i];
			devices[i] = new SoftDevice(SoftDeviceTest.ALGS[i], params[i]);
		}
	}

	/**
	 * setData returns the signer, so data and signing chain in one expression.
	 */
	private static byte[] sign(Signer signer) throws Exception {
		return signer.setData(MSG).getSignature();
	}

	@Test
	public void signersMadeFromParametersSign() throws Exception {
		Signer[] signers = { new Sm2Signer(params[0]), new RsaSigner(params[1]) };
		for (int i = 0; i < 2; i++) {
			assertEquals(SIGN_OIDS[i], signers[i].getAlgorithmIdentifier().getAlgorithm().getId());
			assertTrue(devices[i].verifySignature(MSG, sign(signers[i]), devices[i].getPublicKey()));
			// A copy signs with the same key as the original, so the device still verifies its
			// output.
			assertTrue(devices[i].verifySignature(MSG, sign(signers[i].copy()), devices[i].getPublicKey()));
		}
	}

	@Test
	public void signerProviderHandsOutRegisteredSigners() throws Exception {
		SignerProvider provider = SignerProvider.getInstanse("SOFT");
		Signer[] prototypes = { new Sm2Signer(), new RsaSigner() };
		for (int i = 0; i < 2; i++) {
			// Each OID is removed and then registered with a new prototype. setParameters binds
			// the device parameter before getObject hands out a signer for that OID.
			provider.remove(SIGN_OIDS[i]);
			provider.regist(SIGN_OIDS[i], prototypes[i]);
			Signer signer = provider.setParameters(params[i]).getObject(SIGN_OIDS[i]);
			assertTrue(devices[i].verifySignature(MSG, sign(signer), devices[i].getPublicKey()));
		}
		try {
			// Asking for an OID with no registration throws, unlike DigestProvider, which returns
			// null.
			provider.getObject("1.2.3.4");
			fail("unregistered signer");
		} catch (BrinezaCryptographyException expected) {
		}
	}

	@Test
	public void verifiersCheckSignatures() throws Exception {
		Verifier[] verifiers = { new Sm2Verifier(params[0]), new RsaVerifier(params[1]) };
		for (int i = 0; i < 2; i++) {
			byte[] sig = devices[i].generateSignature(MSG);
			// The copy is given the device's public key, then reused with different original data,
			// so only the data decides the result.
			Verifier v = verifiers[i].copy().update(devices[i].getPublicKey());
			assertTrue(v.setOrginalData(MSG).verify(sig));
			assertFalse(v.setOrginalData("changed".getBytes()).verify(sig));
		}
	}

	@Test
	public void verifierProviderChecksCertificates() throws Exception {
		for (int i = 0; i < 2; i++) {
			Device other = new SoftDevice(SoftDeviceTest.ALGS[i], tmp.newFolder().getPath() + "&" + SoftDeviceTest.BITS[i]);
			// Both certificates carry the same subject key. The forged one is signed by another
			// device's key, so it fails when checked against the genuine certificate.
			X509Certificate cert = SoftDeviceTest.selfSigned(devices[i], SoftDeviceTest.signer(i, devices[i]), "ca");
			X509Certificate forged = SoftDeviceTest.selfSigned(devices[i], SoftDeviceTest.signer(i, other), "ca");
			// setParameter is applied to a clone of the SOFT instance, so the shared instance
			// itself is left unchanged.
			VerifierProvider provider = VerifierProvider.getInstanse("SOFT").clone().setParameter(params[i]);
			assertTrue(cert.verifyCert(cert, true, provider));
			assertFalse(forged.verifyCert(cert, true, provider));
		}
	}

	@Test
	public void digestProviderComputesByOid() throws Exception {
		DigestProvider provider = new DigestProvider();
		// Each pair holds a digest OID and the hex digest expected for "abc".
		String[][] vectors = {
				{ "1.2.156.10197.1.401", "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0" },
				{ "1.3.14.3.2.26", "a9993e364706816aba3e25717850c26c9cd0d89d" } };
		for (String[] v : vectors) {
			DigestCalculator calc = provider.get(new AlgorithmIdentifier(new ASN1ObjectIdentifier(v[0])));
			calc.getOutputStream().write("abc".getBytes());
			assertEquals(v[1], Hex.toHexString(calc.getDigest()));
		}
		// An unknown OID yields null rather than an exception.
		assertNull(provider.get(new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.3.4"))));
	}

	@Test
	public void generatorsMakeUsableKeyPairs() throws Exception {
		KeyPair sm2 = new Sm2Generator(params[0]).genKeyPair(256);
		KeyPair rsa = new RsaGenerator(params[1]).genKeyPair(1024);
		assertEquals("1.2.840.10045.2.1", sm2.getPublicKey().getAlgorithm());
		assertEquals(256, PublicKeyFactory.CreatePublicKey(sm2.getPublicKey().toDer()).getModuleLength());
		assertEquals(256, PrivateKeyFactory.CreatePrivateKey(sm2.getPrivateKey().toDer()).getModuleLength());
		assertEquals(1024, PublicKeyFactory.CreatePublicKey(rsa.getPublicKey().toDer()).getModuleLength());
		KeyPair[] pairs = { sm2, rsa };
		for (int i = 0; i < 2; i++) {
			// Base.sm2Sign takes the public key as well as the private one, while the RSA helper
			// needs only the private key. The device must accept both results against the
			// generated public keys.
			byte[] sig = i == 0 ? Base.sm2Sign(MSG, sm2.getPublicKey(), sm2.getPrivateKey())
					: Base.rsaSha1Sign(MSG, rsa.getPrivateKey());
			assertTrue(devices[i].verifySignature(MSG, sig, pairs[i].getPublicKey()));
		}
	}
}
