/*
 * Exercises WjbDevice for signing, SM3 and SHA-1 hashing, block-wise asymmetric encryption,
 * session keys and their transport, certificate export, HMAC with plain and device-encrypted keys,
 * and the ECC-384 and RSA generators. Each test opens its own device from a type name and a
 * parameter string of the form number&digits. Expected values are computed on their own with
 * BouncyCastle or the JDK, so device output is compared against known algorithms. The last test
 * runs BaseTest.main and reads what it prints.
 */
package com.brineza.security.cryptography.provider.wjb;

import com.brineza.bouncycastle.asn1.pkcs.RSAPrivateKey;
import com.brineza.bouncycastle.crypto.digests.SM3Digest;
import com.brineza.bouncycastle.crypto.macs.HMac;
import com.brineza.bouncycastle.crypto.params.KeyParameter;
import com.brineza.security.cryptography.KeyPair;
import com.brineza.security.cryptography.PublicKey;
import com.brineza.security.cryptography.RsaPublicKey;
import com.brineza.security.cryptography.provider.Device;
import com.brineza.security.cryptography.provider.DeviceProvider;
import com.brineza.security.exception.BrinezaCryptographyException;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * WJB设备（替身 libWjbCipher）：签名验签、摘要、非对称与会话密钥加解密、密钥传输、证书、HMAC、密钥对生成
 */
public class WjbDeviceTest {
	/**
	 * Changing only the part after '&' makes signing fail, as the first test checks.
	 */
	static final String PARAMS = "3&11111111";
	/**
	 * DATA is 38 ASCII bytes, more than one 16-byte block.
	 */
	static final byte[] DATA = "WJB device data, longer than one block".getBytes();

	/**
	 * These two helpers compute SM3 and HMAC-SM3 in software, as references for the device
	 * results.
	 */
	static byte[] sm3(byte[] data) {
		SM3Digest d = new SM3Digest();
		d.update(data, 0, data.length);
		byte[] out = new byte[d.getDigestSize()];
		d.doFinal(out, 0);
		return out;
	}

	static byte[] hmacSm3(byte[] key, byte[] data) {
		HMac mac = new HMac(new SM3Digest());
		mac.init(new KeyParameter(key));
		mac.update(data, 0, data.length);
		byte[] out = new byte[mac.getMacSize()];
		mac.doFinal(out, 0);
		return out;
	}

	@Test
	public void signsAndVerifiesWithItsSignKeyAndHashesWithSm3() throws Exception {
		WjbDevice dev = new WjbDevice("WjbEcc", PARAMS);
		byte[] sig = dev.generateSignature(DATA);
		PublicKey pk = dev.exportPublicKey(0);
		assertTrue(dev.verifySignature(DATA, sig, pk));
		assertFalse(dev.verifySignature("other data".getBytes(), sig, pk));
		// The usage-1 key cannot verify a signature made with the usage-0 signing key.
		assertFalse(dev.verifySignature(DATA, sig, dev.exportPublicKey(1)));
		assertArrayEquals(sm3(DATA), dev.hash(DATA));
		try {
			new WjbDevice("WjbEcc", "3&00000000").generateSignature(DATA);
			fail("signed after a wrong PIN");
		} catch (BrinezaCryptographyException e) {
		}
	}

	@Test
	public void encryptsBlockByBlockForAPublicKeyAndDecryptsWithTheMatchingKey() throws Exception {
		WjbDevice dev = new WjbDevice("WjbEcc", PARAMS);
		// At 150 bytes the input is longer than one encryption block, so asymEnc must split it and
		// asymDec must join the pieces again.
		byte[] longer = new byte[150];
		Arrays.fill(longer, (byte) 0x5A);
		assertArrayEquals(longer, dev.asymDec(dev.asymEnc(longer, dev.exportPublicKey(1))));
		// Data encrypted for the usage-0 key opens only with asymDecBySignPrivateKey, and asymDec
		// must throw on it.
		byte[] forSignKey = dev.asymEnc(DATA, dev.exportPublicKey(0));
		assertArrayEquals(DATA, dev.asymDecBySignPrivateKey(forSignKey));
		try {
			dev.asymDec(forSignKey);
			fail("decrypted with the other key pair");
		} catch (BrinezaCryptographyException e) {
		}
	}

	@Test
	public void rsaDeviceEncryptsInRsaBlocksAndHashesWithSha1() throws Exception {
		WjbDevice dev = new WjbDevice("WjbRsa", "5&11111111");
		PublicKey pk = dev.exportPublicKey(1);
		// The WjbRsa usage-1 key is 2048 bits, and hash on this device gives SHA-1 instead of SM3.
		assertEquals(2048, pk.getModuleLength());
		byte[] longer = new byte[150];
		Arrays.fill(longer, (byte) 0x5A);
		assertArrayEquals(longer, dev.asymDec(dev.asymEnc(longer, pk)));
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(DATA), dev.hash(DATA));
	}

	@Test
	public void sessionKeyEncryptsWholeBlocksAndIsTransportedToAnotherDevice() throws Exception {
		WjbDevice dev = new WjbDevice("WjbEcc", PARAMS);
		byte[] key = dev.generateSymKey();
		byte[] enc = dev.symEnc(DATA, key);
		// 38 bytes fill three 16-byte blocks, giving 48. Decryption returns all 48, which are DATA
		// followed by 10 zero bytes, the same result Arrays.copyOf produces.
		assertEquals(48, enc.length);
		byte[] dec = dev.symDec(enc, key);
		assertArrayEquals(Arrays.copyOf(DATA, 48), dec);

		// The peer uses a different first field. transportKey wraps the session key for the peer's
		// usage-1 key, and the peer decrypts the same ciphertext to the same padded 48 bytes.
		WjbDevice peer = new WjbDevice("WjbEcc", "4&11111111");
		byte[] sent = dev.transportKey(key, peer.exportPublicKey(1));
		assertArrayEquals(dec, peer.symDec(enc, sent));
	}

	@Test
	public void exportsTheCertificateOfItsPublicKey() throws Exception {
		WjbDevice dev = new WjbDevice("WjbEcc", PARAMS);
		for (int usage = 0; usage < 2; usage++) {
			// For both usages, the exported certificate carries exactly the exported public key.
			assertArrayEquals(dev.exportPublicKey(usage).getEncoded(), dev.exportCert(usage).getPublicKey().getEncoded());
		}
	}

	@Test
	public void hmacWithPlainAndEncryptedKeysOfADeviceFromTheProvider() throws Exception {
		// DeviceProvider takes the device type in front of the parameters, separated by '&'. With
		// true, the key is taken as plain bytes and the MAC equals software HMAC-SM3.
		Device dev = new DeviceProvider().getObject("Ecc384", "WjbEcc&" + PARAMS);
		byte[] key = "0123456789abcdef0123456789abcdef".getBytes();
		assertArrayEquals(hmacSm3(key, DATA), dev.hMac(key, DATA, true));

		// genHMacKey returns a key encrypted for the usage-1 public key. With false, the device
		// decrypts it first, so the MAC matches HMAC-SM3 over the key that asymDec recovers.
		byte[] hmacKey = dev.genHMacKey(dev.exportPublicKey(1));
		assertArrayEquals(hmacSm3(dev.asymDec(hmacKey), DATA), dev.hMac(hmacKey, DATA, false));
	}

	@Test
	public void hmacKeyMadeByTheDeviceStaysEncrypted() throws Exception {
		// On WjbTOO_6 the MAC is 32 bytes and repeats for the same key. A newly generated key
		// gives a different MAC, and a plain key passed with true must be refused.
		WjbDevice dev = new WjbDevice("WjbTOO_6", PARAMS);
		byte[] hmacKey = dev.genHMacKey(dev.exportPublicKey(1));
		byte[] mac = dev.hMac(hmacKey, DATA, false);
		assertEquals(32, mac.length);
		assertArrayEquals(mac, dev.hMac(hmacKey, DATA, false));
		assertFalse(Arrays.equals(mac, dev.hMac(dev.genHMacKey(dev.exportPublicKey(1)), DATA, false)));
		try {
			dev.hMac(hmacKey, DATA, true);
			fail("plain HMAC key taken by WjbTOO_6");
		} catch (BrinezaCryptographyException e) {
		}
	}

	@Test
	public void generatorsMakeMatchingKeyPairs() throws Exception {
		// The ECC private key's DER is read as PKCS#8 and the public encoding as X.509, both by
		// the JDK. A sign and verify with SHA384withECDSA passes only if the two keys belong
		// together.
		KeyPair ecc = new WjbEcc384Generator().initialize(PARAMS).genKeyPair(384);
		Signature s = Signature.getInstance("SHA384withECDSA");
		s.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(ecc.getPrivateKey().toDer())));
		s.update(DATA);
		byte[] sig = s.sign();
		s.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(ecc.getPublicKey().getEncoded())));
		s.update(DATA);
		assertTrue(s.verify(sig));

		KeyPair rsa = new WjbRsaGenerator().initialize(PARAMS).genKeyPair(1024);
		assertEquals(1024, rsa.getPublicKey().getModuleLength());
		// The RSA pair matches when the public structure and the PKCS#1 private key share a
		// modulus.
		assertEquals(((RsaPublicKey) rsa.getPublicKey()).getStructure().getModulus(),
				RSAPrivateKey.getInstance(rsa.getPrivateKey().toDer()).getModulus());
	}

	@Test
	public void baseTestMainSignsAndVerifies() throws Exception {
		// System.out is redirected to a buffer and restored in finally, so later output is not
		// lost even if main throws. The last thing printed must be "true".
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			BaseTest.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().trim().endsWith("true"));
	}
}
