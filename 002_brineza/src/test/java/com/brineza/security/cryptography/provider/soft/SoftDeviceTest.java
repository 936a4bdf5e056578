/*
 * Runs each SoftDevice feature once for SM2 ("国密(金融)", 256) and once for RSA ("商密", 1024), using
 * index 0 and 1 throughout. create builds two devices per algorithm, A and B, each with its own
 * folder, so one can sign or encrypt while the other verifies or decrypts. A's folder path is kept
 * in dirA so tests can open a second device on the same files and check that keys persist.
 * selfSigned and signer are static so SoftProviderTest can reuse them.
 */
package com.brineza.security.cryptography.provider.soft;

import com.brineza.bouncycastle.asn1.x500.X500Name;
import com.brineza.bouncycastle.cert.X509v3CertificateBuilder;
import com.brineza.bouncycastle.util.encoders.Hex;
import com.brineza.security.cryptography.KeyPair;
import com.brineza.security.cryptography.PublicKey;
import com.brineza.security.cryptography.provider.Device;
import com.brineza.security.cryptography.provider.Signer;
import com.brineza.security.cryptography.x509.X509Certificate;
import com.brineza.security.exception.BrinezaCryptographyException;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * SoftDevice 的各项功能，"国密(金融)" 与 "商密" 各走一遍
 */
public class SoftDeviceTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * ALGS and BITS are read in parallel by index, and the shared key size has to match the
	 * algorithm.
	 */
	static final String[] ALGS = { "国密(金融)", "商密" };
	static final String[] BITS = { "256", "1024" };
	static final byte[] MSG = "软设备测试数据 soft device".getBytes();

	/** 每种算法两个设备：A 与 B */
	static Device[] a = new Device[2], b = new Device[2];
	/**
	 * Only A's folders are remembered; B's folders are used once and never reopened.
	 */
	static String[] dirA = new String[2];

	@BeforeClass
	public static void create() throws Exception {
		for (int i = 0; i < 2; i++) {
			// The subfolder "a" is not created here, yet the persistence test expects the device
			// to have written four files into it.
			dirA[i] = tmp.newFolder().getPath() + File.separator + "a";
			a[i] = new SoftDevice(ALGS[i], dirA[i] + "&" + BITS[i]);
			b[i] = new SoftDevice(ALGS[i], tmp.newFolder().getPath() + "&" + BITS[i]);
		}
	}

	/** 自签名证书，主题公钥为设备的签名公钥 */
	static X509Certificate selfSigned(Device d, Signer signer, String cn) throws Exception {
		// Subject and issuer share the same DN, and the subject key is the device's usage-0 public
		// key. The certificate is valid from one minute before now to one hour after, and the
		// current time in milliseconds serves as its serial number.
		X500Name dn = new X500Name("CN=" + cn);
		long now = System.currentTimeMillis();
		return new X509Certificate(new X509v3CertificateBuilder(dn, BigInteger.valueOf(now), new Date(now - 60000),
				new Date(now + 3600000), dn, d.exportPublicKey(0).getSubjectKeyInfo())
				.build(signer).getEncoded());
	}

	/**
	 * Index 0 gets an SM2 signer and index 1 an RSA signer, each signing with the given device's
	 * key.
	 */
	static Signer signer(int i, Device d) {
		return i == 0 ? new Sm2Signer(d) : new RsaSigner(d);
	}

	@Test
	public void keyPairsAreWrittenAndLoadedAgain() throws Exception {
		for (int i = 0; i < 2; i++) {
			// Four files are expected for each algorithm, and the test does not check which ones
			// they are.
			assertEquals(4, new File(dirA[i]).list().length);
			// create on an existing folder loads the stored keys instead of generating new ones,
			// so both usage-0 and usage-1 public keys match A's.
			Device again = new SoftDevice().create(ALGS[i], dirA[i] + "&" + BITS[i]);
			for (int usage = 0; usage < 2; usage++) {
				assertArrayEquals(a[i].exportPublicKey(usage).toDer(), again.exportPublicKey(usage).toDer());
			}
			assertTrue(again.verifySignature(MSG, a[i].generateSignature(MSG), again.getPublicKey()));
			// Usage 0 and usage 1 hold different key pairs.
			assertFalse(Arrays.equals(a[i].exportPublicKey(0).toDer(), a[i].exportPublicKey(1).toDer()));
		}
	}

	@Test
	public void signsAndVerifies() throws Exception {
		for (int i = 0; i < 2; i++) {
			byte[] sig = a[i].generateSignature(MSG);
			// A's signature checks out against A's usage-0 key but fails with changed data or with
			// B's key. generateSignature(MSG, 1) signs with the usage-1 key instead.
			assertTrue(b[i].verifySignature(MSG, sig, a[i].exportPublicKey(0)));
			assertFalse(b[i].verifySignature("changed".getBytes(), sig, a[i].exportPublicKey(0)));
			assertFalse(b[i].verifySignature(MSG, sig, b[i].exportPublicKey(0)));
			assertTrue(b[i].verifySignature(MSG, a[i].generateSignature(MSG, 1), a[i].exportPublicKey(1)));
		}
	}

	@Test
	public void hashes() throws Exception {
		// On the RSA device, hash gives a 20-byte digest equal to the vector the digest provider
		// test expects for the SHA-1 OID.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Hex.toHexString(a[1].hash("abc".getBytes())));
		// SM3 带签名公钥的 Z 值：同一密钥结果相同，不同密钥不同
		byte[] h = a[0].hash(MSG);
		assertEquals(32, h.length);
		// The SM3 result depends on the device's signing public key: a second device opened on A's
		// folder gives the same bytes, while B gives different ones.
		assertArrayEquals(h, new SoftDevice(ALGS[0], dirA[0] + "&256").hash(MSG));
		assertFalse(Arrays.equals(h, b[0].hash(MSG)));
	}

	@Test
	public void encryptsWithPublicKeys() throws Exception {
		for (int i = 0; i < 2; i++) {
			// Data encrypted for the usage-1 key opens with asymDec, and data encrypted for the
			// usage-0 key opens with asymDecBySignPrivateKey. B holds neither of A's private keys,
			// so it must throw.
			assertArrayEquals(MSG, a[i].asymDec(b[i].asymEnc(MSG, a[i].exportPublicKey(1))));
			assertArrayEquals(MSG, a[i].asymDecBySignPrivateKey(b[i].asymEnc(MSG, a[i].exportPublicKey(0))));
			try {
				b[i].asymDec(b[i].asymEnc(MSG, a[i].exportPublicKey(1)));
				fail("decrypted with a foreign key");
			} catch (BrinezaCryptographyException expected) {
			}
		}
	}

	@Test
	public void sessionKeysEncryptAndTravel() throws Exception {
		for (int i = 0; i < 2; i++) {
			// The same key serves symEnc and symDec on A, and the ciphertext must differ from MSG.
			byte[] key = a[i].generateSymKey();
			byte[] cipher = a[i].symEnc(MSG, key);
			assertFalse(Arrays.equals(MSG, cipher));
			assertArrayEquals(MSG, a[i].symDec(cipher, key));
			// transportKey wraps A's session key for B's usage-0 public key, and B's symDec
			// accepts that wrapped form to decrypt A's ciphertext.
			byte[] moved = a[i].transportKey(key, b[i].exportPublicKey(0));
			assertArrayEquals(MSG, b[i].symDec(cipher, moved));
		}
	}

	@Test
	public void importsAndExportsKeysAndCertificates() throws Exception {
		for (int i = 0; i < 2; i++) {
			String dir = tmp.newFolder().getPath();
			Device d = new SoftDevice(ALGS[i], dir + "&" + BITS[i]);
			KeyPair kp = d.genKeyPair(Integer.parseInt(BITS[i]));
			// A freshly generated pair replaces usage 0. A second device opened on the same folder
			// then signs with the imported private key, which shows the import was written to
			// disk.
			d.importPrivateKey(kp.getPrivateKey(), 0);
			d.importPublicKey(kp.getPublicKey(), 0);
			Device again = new SoftDevice(ALGS[i], dir + "&" + BITS[i]);
			assertTrue(b[i].verifySignature(MSG, again.generateSignature(MSG), kp.getPublicKey()));

			X509Certificate sign = selfSigned(a[i], signer(i, a[i]), "sign");
			X509Certificate exch = selfSigned(b[i], signer(i, b[i]), "exch");
			// The certificates go into slots 0 and 1 and are read back through the reopened
			// device, byte for byte.
			d.importCert(sign, 0);
			d.importCert(exch, 1);
			assertArrayEquals(sign.getDer(), again.exportCert(0).getDer());
			assertArrayEquals(exch.getDer(), again.exportCert(1).getDer());
			PublicKey pk = again.exportCert(0).getPublicKey();
			// The public key in the exported slot-0 certificate is A's usage-0 key, so it verifies
			// A's new signature.
			assertTrue(b[i].verifySignature(MSG, a[i].generateSignature(MSG), pk));
		}
	}

	@Test
	public void envelopesOpenOnlyForTheRecipient() throws Exception {
		for (int i = 0; i < 2; i++) {
			X509Certificate toB = selfSigned(b[i], signer(i, b[i]), "b");
			// The envelope is addressed to B's certificate, so only B opens it; A must fail even
			// though A created it.
			assertArrayEquals(MSG, b[i].FromEnvelopedData(a[i].ToEnvelopedData(MSG, toB)));
			try {
				a[i].FromEnvelopedData(a[i].ToEnvelopedData(MSG, toB));
				fail("opened an envelope for another recipient");
			} catch (BrinezaCryptographyException expected) {
			}
		}
	}
}
