/*
 * Tests conversions between key objects and their DER and PEM forms, and between raw and ASN.1
 * signature and ciphertext encodings. Two shared soft devices are built once before the tests run.
 * The key test feeds each key's DER back through the public and private key factories and compares
 * classes, bytes and lengths. The other two tests use a fresh device each, set an encoding on it,
 * and check that data survives both directions.
 */
package com.brineza.security.cryptography;

import com.brineza.bouncycastle.asn1.ASN1Sequence;
import com.brineza.bouncycastle.asn1.DERNull;
import com.brineza.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import com.brineza.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import com.brineza.bouncycastle.asn1.pkcs.RSAPublicKey;
import com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.brineza.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.brineza.bouncycastle.util.encoders.Hex;
import com.brineza.bouncycastle.util.io.pem.PemObject;
import com.brineza.bouncycastle.util.io.pem.PemReader;
import com.brineza.security.cryptography.encodings.EncEncoding;
import com.brineza.security.cryptography.encodings.SignEncoding;
import com.brineza.security.cryptography.provider.Device;
import com.brineza.security.cryptography.provider.soft.SoftDevice;
import com.brineza.security.exception.BrinezaCryptographyException;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.StringReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * 公私钥的工厂、DER/PEM 与模长，签名值与密文的 ASN.1 编码
 */
public class KeysAndEncodingsTest {
	/**
	 * One temporary folder serves the whole class, so every device folder below is a new subfolder
	 * in it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * getBytes() uses the platform default charset, so the message length, and the raw ciphertext
	 * length checked later, depends on it.
	 */
	static final byte[] MSG = "编码测试数据 encodings".getBytes();
	/**
	 * Built once in create() and shared by the key test.
	 */
	static Device sm2, rsa;

	@BeforeClass
	public static void create() throws Exception {
		sm2 = new SoftDevice("国密(金融)", tmp.newFolder().getPath() + "&256");
		rsa = new SoftDevice("商密", tmp.newFolder().getPath() + "&1024");
	}

	/**
	 * Returns the first PEM block of the key's PEM text and closes the reader.
	 */
	static PemObject pem(AsymmetricKey key) throws Exception {
		PemReader reader = new PemReader(new StringReader(key.getPem()));
		PemObject o = reader.readPemObject();
		reader.close();
		return o;
	}

	@Test
	public void factoriesReadBothKindsOfKeys() throws Exception {
		// bits[i] is the size requested for pairs[i], so the length checks compare against the
		// same number.
		KeyPair[] pairs = { sm2.genKeyPair(256), rsa.genKeyPair(1024) };
		int[] bits = { 256, 1024 };
		for (int i = 0; i < 2; i++) {
			PublicKey pk = PublicKeyFactory.CreatePublicKey(pairs[i].getPublicKey().toDer());
			PrivateKey sk = PrivateKeyFactory.CreatePrivateKey(pairs[i].getPrivateKey().toDer());
			assertEquals(i == 0 ? EccPublicKey.class : RsaPublicKey.class, pk.getClass());
			assertEquals(i == 0 ? EccPrivateKey.class : RsaPrivateKey.class, sk.getClass());
			assertArrayEquals(pairs[i].getPublicKey().toDer(), pk.toDer());
			assertArrayEquals(pairs[i].getPrivateKey().toDer(), sk.toDer());
			assertEquals(bits[i], pk.getModuleLength());
			assertEquals(bits[i], sk.getModuleLength());
			// 公钥的 DER 为 SubjectPublicKeyInfo，PEM 与之相同
			assertArrayEquals(pk.getEncoded(), SubjectPublicKeyInfo.getInstance(pk.toDer()).getEncoded());
			PemObject p = pem(pk);
			assertEquals("PUBLIC KEY", p.getType());
			assertArrayEquals(pk.toDer(), p.getContent());
		}
		// 私钥 PEM：RSA 为 PKCS#1，ECC 为 SEC1
		assertEquals("EC PRIVATE KEY", pem(pairs[0].getPrivateKey()).getType());
		// For ECC, toDer() is PKCS#8: unwrapping the PrivateKeyInfo yields exactly the SEC1 bytes
		// inside the PEM.
		assertArrayEquals(PrivateKeyInfo.getInstance(pairs[0].getPrivateKey().toDer()).parsePrivateKey().toASN1Primitive()
				.getEncoded(), pem(pairs[0].getPrivateKey()).getContent());
		assertEquals("RSA PRIVATE KEY", pem(pairs[1].getPrivateKey()).getType());
		// For RSA, the PEM content equals toDer() itself, so toDer() already returns the PKCS#1
		// structure, even after a pass through the factory.
		assertArrayEquals(pairs[1].getPrivateKey().toDer(), pem(PrivateKeyFactory.CreatePrivateKey(pairs[1].getPrivateKey().toDer())).getContent());

		// PKCS#1 的 RSA 公钥也能读
		RsaPublicKey rsaPk = (RsaPublicKey) pairs[1].getPublicKey();
		// getStructure() gives the bare PKCS#1 RSAPublicKey, without the SubjectPublicKeyInfo
		// wrapper.
		byte[] pkcs1 = rsaPk.getStructure().getEncoded();
		// The factory accepts the bare form and rewraps it, so the modulus read back must match.
		assertEquals(RSAPublicKey.getInstance(pkcs1).getModulus(), RSAPublicKey.getInstance(
				SubjectPublicKeyInfo.getInstance(PublicKeyFactory.CreatePublicKey(pkcs1).toDer()).parsePublicKey()).getModulus());
		// PKCS#8 的 RSA 私钥读作 RSA 私钥
		PrivateKey pkcs8 = PrivateKeyFactory.CreatePrivateKey(new PrivateKeyInfo(new AlgorithmIdentifier(
				PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), ASN1Sequence.getInstance(pairs[1].getPrivateKey().toDer())).getEncoded());
		assertEquals(RsaPrivateKey.class, pkcs8.getClass());
		assertEquals(1024, pkcs8.getModuleLength());
		assertArrayEquals(pairs[1].getPrivateKey().toDer(), pkcs8.toDer());
		// Unparseable bytes must raise BrinezaCryptographyException; any other exception escapes
		// and fails the test.
		try {
			PublicKeyFactory.CreatePublicKey(new byte[] { 1, 2, 3 });
			fail("read junk as a key");
		} catch (BrinezaCryptographyException expected) {
		}
	}

	@Test
	public void signatureEncodingsGoBothWays() throws Exception {
		// r 的最高位为 1（编码时补 0），s 有前导 0（编码时去掉）
		byte[] rs = Hex.decode("ff000000000000000000000000000000000000000000000000000000000000010000000000000000000000000000000000000000000000000000000000000002");
		// The 64 bytes split into a 32-byte r and a 32-byte s; decoding must restore both to fixed
		// width.
		byte[] der = SignEncoding.Sm2Asn1SignEncoding.encodeData(rs);
		assertEquals(2, ASN1Sequence.getInstance(der).size());
		assertArrayEquals(rs, SignEncoding.Sm2Asn1SignEncoding.decodeData(der));
		// 96 bytes, 48 each for r and s: r starts 0x80 (high bit set), s is 7 with 47 leading zero
		// bytes.
		byte[] rs384 = new byte[96];
		rs384[0] = (byte) 0x80;
		rs384[95] = 7;
		assertArrayEquals(rs384, SignEncoding.Ecc384Asn1SignEncoding.decodeData(SignEncoding.Ecc384Asn1SignEncoding.encodeData(rs384)));

		// A fresh device, so the encoding set here leaves the shared devices unchanged.
		Device d = new SoftDevice("国密(金融)", tmp.newFolder().getPath() + "&256");
		d.setSignEncoding(SignEncoding.Sm2Asn1SignEncoding);
		byte[] sig = d.generateSignature(MSG);
		// Throws if the signature is not an ASN.1 sequence.
		ASN1Sequence.getInstance(sig);
		assertTrue(d.verifySignature(MSG, sig, d.getPublicKey()));
		assertFalse(d.verifySignature("changed".getBytes(), sig, d.getPublicKey()));
	}

	@Test
	public void sm2CipherEncodingGoesBothWays() throws Exception {
		Device d = new SoftDevice("国密(金融)", tmp.newFolder().getPath() + "&256");
		d.setEncEncoding(EncEncoding.Sm2Asn1Encoding);
		byte[] der = d.asymEnc(MSG, d.exportPublicKey(1));
		ASN1Sequence seq = ASN1Sequence.getInstance(der);
		// The DER ciphertext holds four elements.
		assertEquals(4, seq.size());
		assertArrayEquals(MSG, d.asymDec(der));
		// 原始密文 x(64) | y(64) | hash(32) | 长度(4，小端) | 密文
		byte[] raw = EncEncoding.Sm2Asn1Encoding.decodeData(der);
		assertEquals(64 * 2 + 32 + 4 + MSG.length, raw.length);
		// Re-encoding the raw form reproduces the same DER bytes.
		assertArrayEquals(der, EncEncoding.Sm2Asn1Encoding.encodeData(raw));
	}
}
