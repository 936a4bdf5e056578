package com.brineza.pboc.service.imp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.constants.RsaKeyFormatEnum;
import com.brineza.pboc.hsm.constants.RsaPaddingTypeEnum;
import com.brineza.pboc.hsm.constants.SymAlgIDEnum;
import com.brineza.pboc.hsm.constants.SysPaddingIdEnum;
import com.brineza.pboc.hsm.entity.KeyPairs;
import com.brineza.pboc.hsm.entity.RSARefPrivateKey;
import com.brineza.pboc.hsm.entity.RSARefPublicKey;
import com.brineza.pboc.hsm.entity.Rsa4096KeyPairs;
import com.brineza.pboc.hsm.entity.RsaKeyPairs;
import com.brineza.pboc.service.HsmStandIn;
import com.brineza.pboc.util.DataConverUtil;

import java.security.KeyPair;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.Test;

/** The RSA jobs of HSMWSTApiServiceImp against the HSM stand-in, checked with the JDK's RSA. */
public class HSMWSTApiServiceRsaTest extends HsmStandIn {

	/** Hash id of SHA-256 (as for E8). */
	private static final int SHA256 = 1;
	/**
	 * Symmetric algorithm id for SM4 in ECB mode, used for every session-key cipher here.
	 */
	private static final int SM4_ECB = SymAlgIDEnum.SGD_SM4_ECB.getValue();
	/**
	 * Padding id that makes the HSM use OAEP; elsewhere 1 or RSA_PKCS1_PADDING gives PKCS#1 v1.5.
	 */
	private static final int OAEP = RsaPaddingTypeEnum.RSA_PKCS1_OAEP_PADDING.getValue();
	private static final byte[] DATA = "RSA 数据".getBytes();

	/** A key pair made outside the HSM, as a caller's external key. */
	private static KeyPair external;
	private final HSMWSTApiServiceImp imp = new HSMWSTApiServiceImp();

	@BeforeClass
	public static void externalKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		external = generator.generateKeyPair();
	}

	/**
	 * One-shot JDK cipher with the default providers; the tests use "RSA/ECB/PKCS1Padding" or
	 * SHA-1 OAEP as the HSM's counterpart.
	 */
	private static byte[] jca(String transformation, int mode, java.security.Key key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(mode, key);
		return cipher.doFinal(data);
	}

	private static boolean jcaVerify(PublicKey key, byte[] data, byte[] signature) throws Exception {
		// SHA256withRSA hashes the data itself, so an HSM signature passes only if it is PKCS#1
		// v1.5 over SHA-256 of the same data.
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(key);
		verifier.update(data);
		return verifier.verify(signature);
	}

	private static byte[] changed(byte[] signature) {
		byte[] b = signature.clone();
		// Flips the low bit of the middle byte, byte 128 of a 256-byte signature, so a
		// valid-length signature is wrong.
		b[b.length / 2] ^= 1;
		return b;
	}

	@Test
	public void keyPairsMadeByTheHsmWork() throws Exception {
		// KeyPairs: the JDK encrypts and decrypts with them
		KeyPairs pair = imp.hsmRSAGenerateKeyPair(2048, client);
		// A 2048 request must give a modulus of exactly 2048 bits, so the top bit is set.
		assertEquals(2048, ((RSAPublicKey) pair.getPubkey()).getModulus().bitLength());
		byte[] cipher = jca("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE, pair.getPubkey(), DATA);
		assertArrayEquals(DATA, jca("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, pair.getPrikey(), cipher));

		// RsaKeyPairs: the REF keys go back to the HSM as external keys
		RsaKeyPairs raw = imp.hsmRsaGenerateKeyPair(1024, client);
		// The REF public and private keys go back to the HSM as outside keys, with padding 1 both
		// ways.
		cipher = imp.hsmRsaExternalEnc(1, raw.getPublicKey(), DATA, client);
		assertArrayEquals(DATA, imp.hsmRsaExternalDec(1, raw.getPrivateKeyByLmk(), cipher, client));
	}

	@Test
	public void longKeyPairLeavesUnderASessionKey() throws Exception {
		byte[] protect = imp.hsmImportKey("0123456789abcdef".getBytes(), client);
		int pkcs7 = SysPaddingIdEnum.ALG_PAD_PKCS7.getValue();
		// Asks for a 3072-bit key with exponent 65537 in REF form. The private key comes out under
		// the protect handle in SM4 ECB with PKCS#7 padding and the given password.
		Rsa4096KeyPairs pair = imp.hsm4096GenerateRsaKeyPairs(65537, 3072, 0, protect, SM4_ECB, pkcs7, "11111111",
				RsaKeyFormatEnum.REF.getValue(), client);
		RSARefPrivateKey refPrivate = new RSARefPrivateKey(3072);
		// Decrypting with the same handle and padding yields the REF private key bytes for a
		// 3072-bit key.
		refPrivate.SetValue(imp.hsmDecrypt(protect, SM4_ECB, null, pair.getPrivateKeyCipher(), pkcs7, client));
		RSARefPublicKey refPublic = new RSARefPublicKey(3072);
		refPublic.SetValue(pair.getPublicKey());
		PublicKey publicKey = DataConverUtil.RSARef2PublicKey(refPublic);

		PrivateKey privateKey = DataConverUtil.RSARef2PrivateKey(refPrivate);
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(privateKey);
		signer.update(DATA);
		// A JDK signature with the private key that verifies with the public key shows that the
		// two halves form one pair.
		assertTrue(jcaVerify(publicKey, DATA, signer.sign()));

		// the same key as a JDK key goes to the HSM in the long REF layout
		RSAPublicKey jdkKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(((RSAPublicKey) publicKey).getModulus(), ((RSAPublicKey) publicKey).getPublicExponent()));
		assertEquals(3072, jdkKey.getModulus().bitLength());
		byte[] cipher = imp.hsmRSAExternalPublicKeyEnc(jdkKey, DATA, client);
		assertArrayEquals(DATA, jca("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, privateKey, cipher));
	}

	@Test
	public void rsa4096KeyPairStaysAtAnIndex() throws Exception {
		// Generates a 4096-bit pair kept at index 7 and returns its keys as JDK keys.
		KeyPairs pair = imp.hsm4096GenerateRsaKeyPairs(7, client);
		assertEquals(4096, ((RSAPublicKey) pair.getPubkey()).getModulus().bitLength());
		// Signing at index 7 with SHA-256 must verify under the returned public key, so the
		// returned pair is the one at the index.
		assertTrue(jcaVerify(pair.getPubkey(), DATA, imp.hsmRSAInternalSign(7, SHA256, DATA, "11111111", client)));
	}

	@Test
	public void exportedPublicKeyIsTheInternalKeys() throws Exception {
		PublicKey publicKey = imp.hsmRSAGetPublicKey(1, client);
		byte[] cipher = jca("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE, publicKey, DATA);
		assertArrayEquals(DATA, imp.hsmRSAInternalPrivateKeyDec(1, cipher, "11111111", client));
		// The REF export of index 1 is expected to be the same bytes as the JDK key's
		// getEncoded().
		assertArrayEquals(publicKey.getEncoded(), imp.hsmRSAGetPublicKeyRef(1, client));
	}

	@Test
	public void internalEncryptAndDecrypt() {
		byte[] cipher = imp.hsmRSAInternalPublicKeyEnc(1, DATA, client);
		assertArrayEquals(DATA, imp.hsmRSAInternalPrivateKeyDec(1, cipher, "11111111", client));
		try {
			// A cipher for index 1 must not decrypt at index 2.
			imp.hsmRSAInternalPrivateKeyDec(2, cipher, "11111111", client);
			fail("another key index decrypted the cipher");
		} catch (HSMException e) {
			// expected
		}
		// OAEP inside the HSM must round trip at the same index.
		cipher = imp.hsmRsaInternalEnc(OAEP, 1, DATA, client);
		assertArrayEquals(DATA, imp.hsmRsaInternalDec(OAEP, 1, cipher, client));
	}

	@Test
	public void externalEncryptAndDecrypt() throws Exception {
		byte[] cipher = imp.hsmRSAExternalPublicKeyEnc(external.getPublic(), DATA, client);
		assertArrayEquals(DATA, jca("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, external.getPrivate(), cipher));
		cipher = jca("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE, external.getPublic(), DATA);
		assertArrayEquals(DATA, imp.hsmRSAExternalPrivateKeyDec(external.getPrivate(), cipher, client));

		// the keys as REF bytes; the JDK reads what OAEP gives
		cipher = imp.hsmRsaExternalEnc(OAEP, DataConverUtil.RSAPublicKey2Ref(external.getPublic()).getBytes(), DATA, client);
		// The JDK's OAEPWithSHA-1AndMGF1Padding uses SHA-1 for both the hash and MGF1 with an
		// empty label, so the HSM's OAEP must match that to be read.
		assertArrayEquals(DATA, jca("RSA/ECB/OAEPWithSHA-1AndMGF1Padding", Cipher.DECRYPT_MODE, external.getPrivate(), cipher));
		assertArrayEquals(DATA, imp.hsmRsaExternalDec(OAEP, DataConverUtil.RSAPrivateKey2Ref(external.getPrivate()).getBytes(), cipher, client));
	}

	@Test
	public void internalSignAndVerify() throws Exception {
		byte[] signature = imp.hsmRSAInternalSign(5, SHA256, DATA, "11111111", client);
		assertTrue(jcaVerify(imp.hsmRSAGetPublicKey(5, client), DATA, signature));
		assertTrue(imp.hsmRSAInternalVerify(5, SHA256, DATA, signature, client));
		assertFalse(imp.hsmRSAInternalVerify(5, SHA256, DATA, changed(signature), client));
		// A signature from index 5 must fail at index 6, as well as when it is changed.
		assertFalse(imp.hsmRSAInternalVerify(6, SHA256, DATA, signature, client));
		// The output of hsmP7RSASign at index 5 must also pass the plain internal verify.
		assertTrue(imp.hsmRSAInternalVerify(5, SHA256, DATA, imp.hsmP7RSASign(5, SHA256, DATA, client), client));
	}

	@Test
	public void externalSignAndVerify() throws Exception {
		byte[] signature = imp.hsmRSAExternalSign(SHA256, external.getPrivate(), DATA, client);
		assertTrue(jcaVerify(external.getPublic(), DATA, signature));
		assertTrue(imp.hsmRSAExternalVerify(SHA256, external.getPublic(), DATA, signature, client));
		assertFalse(imp.hsmRSAExternalVerify(SHA256, external.getPublic(), DATA, changed(signature), client));

		// the same with the keys as REF bytes
		byte[] publicKey = DataConverUtil.RSAPublicKey2Ref(external.getPublic()).getBytes();
		// The REF form must give a signature the JDK accepts, just as the JDK key form does.
		signature = imp.hsmRsaExternalSign(SHA256, DataConverUtil.RSAPrivateKey2Ref(external.getPrivate()).getBytes(), DATA, client);
		assertTrue(jcaVerify(external.getPublic(), DATA, signature));
		assertTrue(imp.hsmRsaExternalVerify(SHA256, publicKey, DATA, signature, client));
		assertFalse(imp.hsmRsaExternalVerify(SHA256, publicKey, DATA, changed(signature), client));
	}

	@Test
	public void digitalEnvelopeGoesFromTheInternalKeyToAnExternalOne() throws Exception {
		byte[] key = "0123456789abcdef".getBytes();
		// The key is first put under the public key at index 1. The HSM then opens it with that
		// index's private key and puts it under the outside public key with PKCS#1 v1.5.
		byte[] envelope = imp.hsmRSAExchangeDigitEnvelope(1, external.getPublic(), imp.hsmRSAInternalPublicKeyEnc(1, key, client), client);
		assertArrayEquals(key, jca("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, external.getPrivate(), envelope));
	}

	@Test
	public void sessionKeyUnderOrExportedWithAnRsaKey() throws Exception {
		// The list holds the new key's handle at index 0 and its cipher under index 1's public key
		// at index 1. A length of 128 gives the 16-byte key that assertSameKey requires.
		List<Object> underInternal = imp.hsmRSAGenerateKeyWithIPK(1, 128, client);
		byte[] key = imp.hsmRSAInternalPrivateKeyDec(1, (byte[]) underInternal.get(1), "11111111", client);
		assertSameKey(key, (byte[]) underInternal.get(0));
		// Importing the same cipher back with index 1's private key must give a handle to the same
		// key.
		assertSameKey(key, imp.hsmRSAImportKeyWithISK(1, (byte[]) underInternal.get(1), client));

		// Same layout as above, with the cipher under the outside public key, so the JDK can open
		// it.
		List<Object> underExternal = imp.hsmRSAGenerateKeyWithEPK(128, external.getPublic(), client);
		key = jca("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, external.getPrivate(), (byte[]) underExternal.get(1));
		assertSameKey(key, (byte[]) underExternal.get(0));

		// Wrapping the handle's key for the outside public key must give the same 16 bytes the JDK
		// recovered before.
		byte[] exported = imp.hsmExportKeyHandleWithRsaKey((byte[]) underExternal.get(0),
				DataConverUtil.RSAPublicKey2Ref(external.getPublic()).getBytes(), client);
		assertArrayEquals(key, jca("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, external.getPrivate(), exported));
	}

	/** The external private key (REF) under a session key, PKCS#7 padded, as the HSM hands out a private key cipher. */
	private byte[] privateKeyCipher(byte[] handle) {
		// ECB with PKCS#7 padding under the handle; the two cipher tests below pass the same
		// handle and algorithm so the HSM can open it.
		return imp.hsmEncrypt(handle, SM4_ECB, null, DataConverUtil.RSAPrivateKey2Ref(external.getPrivate()).getBytes(),
				SysPaddingIdEnum.ALG_PAD_PKCS7.getValue(), client);
	}

	@Test
	public void privateKeyCipherSigns() throws Exception {
		byte[] handle = imp.hsmImportKey("0123456789abcdef".getBytes(), client);
		// The handle is passed as an int read big-endian from its bytes, with true, SHA-256 and
		// the data length; the result must pass the JDK's SHA256withRSA check.
		byte[] signature = imp.hsmRsaSkCipherSign(privateKeyCipher(handle), true, ByteArrayUtil.BigEndian.toInt(handle), SM4_ECB,
				SHA256, DATA.length, DATA, null, client);
		assertTrue(jcaVerify(external.getPublic(), DATA, signature));
	}

	@Test
	public void privateKeyCipherDecrypts() throws Exception {
		byte[] handle = imp.hsmImportKey("0123456789abcdef".getBytes(), client);
		byte[] cipher = jca("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE, external.getPublic(), DATA);
		// PKCS#1 v1.5 padding, to match the JDK cipher made above with the outside public key.
		assertArrayEquals(DATA, imp.hsmRsaSkCipherDec(privateKeyCipher(handle), RsaPaddingTypeEnum.RSA_PKCS1_PADDING.getValue(),
				ByteArrayUtil.BigEndian.toInt(handle), SM4_ECB, cipher, null, client));
	}

	/** The handle encrypts as the plain key imported into the HSM does. */
	private void assertSameKey(byte[] key, byte[] handle) {
		// Guards the comparison: the plain key must be one 16-byte SM4 key for importing it to be
		// meaningful.
		assertEquals(16, key.length);
		byte[] block = "0123456789abcdef".getBytes();
		// Each call imports a new handle for the plain key; equal ECB ciphers of the same block
		// show the two keys match.
		assertArrayEquals(imp.hsmEncrypt(imp.hsmImportKey(key, client), SM4_ECB, null, block, client),
				imp.hsmEncrypt(handle, SM4_ECB, null, block, client));
	}
}
