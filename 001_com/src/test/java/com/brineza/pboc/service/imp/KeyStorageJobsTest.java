/*
 * Covers internal key storage on HSMWSTApiServiceImp. It generates, counts and deletes keys, and
 * moves an SM2 key pair out and back in GM/T 0016 and 0009 envelopes. It imports a local SM2 pair
 * and a KEK that then disperses keys. It also generates and transfers batch keys and uses HSM
 * files. The class setup fills SM2_A and SM2_B, which the envelope tests use as the key to move
 * and the protecting key. publicKeyOf compares indices by their exported public key field, so each
 * call needs that index's own password.
 */
package com.brineza.pboc.service.imp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.entity.response.DispersionKeyEntity;
import com.brineza.pboc.hsm.entity.response.KeyCapacityEntity;
import com.brineza.pboc.hsm.entity.response.SymKeyCipherEntity;
import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.service.HsmStandIn;
import com.brineza.pboc.service.Sm2Local;
import com.brineza.pboc.util.SM2PKUtil;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.BeforeClass;
import org.junit.Test;

/** Internal keys, SM2 key envelopes, batch keys, dispersion and files of HSMWSTApiServiceImp against the HSM stand-in. */
public class KeyStorageJobsTest extends HsmStandIn {

	/**
	 * Indices of internal keys used here. PWD_LEN is the length of the eight-character passwords.
	 * The RSA key at 27 is read, not generated, by this class.
	 */
	private static final int SM4_ECB = 0x401, SM2_A = 21, SM2_B = 22, RSA = 27, PWD_LEN = 8;
	private static final String PWD = "11111111";

	private final HSMWSTApiServiceImp service = new HSMWSTApiServiceImp();

	/**
	 * Runs once before any test on its own connection, so the SM2 keys at 21 and 22 exist with
	 * password PWD.
	 */
	@BeforeClass
	public static void internalKeys() {
		Client c = HsmStandIn.client();
		HSMWSTApiServiceImp s = new HSMWSTApiServiceImp();
		assertTrue(s.hsmGenerateKey(2, SM2_A, 0, 0, null, 256, PWD, 0, 0, c));
		assertTrue(s.hsmGenerateKey(2, SM2_B, 0, 0, null, 256, PWD, 0, 0, c));
		HsmStandIn.release(c);
	}


	/**
	 * Encrypts one 16-byte block with SM4, which is the same as single-block ECB. It is used to
	 * recompute dispersed keys.
	 */
	private static byte[] sm4(byte[] key, byte[] block) {
		SM4Engine sm4 = new SM4Engine();
		sm4.init(true, new KeyParameter(key));
		byte[] out = new byte[16];
		sm4.processBlock(block, 0, out, 0);
		return out;
	}

	/** The public key (04|X|Y) of an internal SM2 key, read from its GM/T 0009 envelope under a caller's key. */
	private byte[] publicKeyOf(int index, String password) {
		// The wrapping key is a fresh local pair on each call. Only the public key field is read,
		// so the wrapping key does not affect the result.
		byte[] envelope = service.hsmExportSM2WithGMT0009External(password, index, SM2PKUtil.SM2PublicKey2Bytes(new Sm2Local().publicKey()), client);
		// Element 2 of the DER sequence is a BIT STRING whose octets are the public key.
		return DERBitString.getInstance(ASN1Sequence.getInstance(envelope).getObjectAt(2)).getOctets();
	}

	@Test
	public void internalKeysAreGeneratedCheckedCountedAndDeleted() {
		// Snapshot of the KEK capacity. Generating key 40 must lower it by one, and deleting the
		// key must restore it.
		KeyCapacityEntity before = service.hsmGetKeyCapacity(client);
		assertTrue(service.hsmGenerateKey(3, 40, 0, 0, null, 0, null, 16, 0, client));
		assertArrayEquals(new byte[] {1}, service.hsmQueryKeyStatus(3, 40, client));
		assertEquals(before.getKekCapacity() - 1, service.hsmGetKeyCapacity(client).getKekCapacity());
		// Deletion under a wrong password returns false and leaves the key in place.
		assertFalse(service.hsmDeleteInternalKey(3, 40, "22222222", client));
		assertTrue(service.hsmDeleteInternalKey(3, 40, PWD, client));
		assertArrayEquals(new byte[] {0}, service.hsmQueryKeyStatus(3, 40, client));
		assertEquals(before.getKekCapacity(), service.hsmGetKeyCapacity(client).getKekCapacity());
	}

	@Test
	public void sm2KeyPairTravelsInGmt0016Envelope() {
		// SM2_A is exported under SM2_B. The import then places the same pair at index 23 with a
		// new password, using SM2_B to open the envelope.
		byte[] blob = service.hsmExportSM2WithGMT1618Internal(PWD, SM2_A, SM2_B, 2, PWD, client);
		assertTrue(service.hsmImportSM2WithGMT1618("22222222", 23, SM2_B, PWD_LEN, PWD, blob, client));
		assertArrayEquals(publicKeyOf(SM2_A, PWD), publicKeyOf(23, "22222222"));
		try {
			// A wrong password makes the export throw HSMException.
			service.hsmExportSM2WithGMT1618Internal("87654321", SM2_A, SM2_B, 2, PWD, client);
			fail("exported with a wrong password");
		} catch (HSMException e) {
			// expected
		}
	}

	@Test
	public void sm2KeyPairTravelsInGmt0016EnvelopeUnderRsaKey() {
		// The envelope is made under the encoded public key of RSA key 27 and opened with that
		// index on import.
		byte[] blob = service.hsmExportSM2WithGMT1618External(PWD, SM2_A, 2, service.hsmRSAGetPublicKey(RSA, client).getEncoded(), client);
		assertTrue(service.hsmImportSM2WithGMT1618("66666666", 28, RSA, PWD_LEN, PWD, blob, client));
		assertArrayEquals(publicKeyOf(SM2_A, PWD), publicKeyOf(28, "66666666"));
	}

	@Test
	public void sm2KeyPairTravelsInGmt0009Envelope() {
		byte[] blob = service.hsmExportSM2WithGMT0009Internal(PWD, SM2_A, SM2_B, PWD, client);
		assertTrue(service.hsmImportSM2WithGMT0009("33333333", 24, SM2_B, PWD, blob, client));
		assertArrayEquals(publicKeyOf(SM2_A, PWD), publicKeyOf(24, "33333333"));
	}

	@Test
	public void sm2KeyPairImportedUnderSessionKeyProtectsAKekThatDisperses() throws Exception {
		Sm2Local pair = new Sm2Local();
		byte[] sessionKey = bytes(16);
		byte[] handle = service.hsmImportKey(sessionKey, client);
		// The private scalar is cut or zero-extended to 32 bytes by Arrays.copyOf, encrypted by
		// the HSM under the session handle, and imported as an ECC pair at 25. The returned public
		// key must match the local one.
		byte[] pk = service.hsmImportECCKeyPairBySessionKey(handle, 25, SM4_ECB, "44444444",
				service.hsmEncrypt(handle, SM4_ECB, null, java.util.Arrays.copyOf(pair.d(), 32), client), client);
		assertArrayEquals(SM2PKUtil.SM2PublicKey2Bytes(pair.publicKey()), pk);
		byte[] kek = java.util.Arrays.copyOf(bytes(32), 16);
		// The 16-byte KEK is encrypted locally to that public key and imported at 26 under key 25,
		// unlocked by its password.
		assertTrue(service.hsmSM2ImportKekWithISK("55555555", 26, 25, "44444444", Sm2Local.encryptGb(pk, kek), client));
		byte[] factor = bytes(16);
		// The index is sent as two big-endian bytes: 26 becomes 00 1A.
		byte[] kekIndex = ByteArrayUtil.BigEndian.toByteArray(26, 2);
		DispersionKeyEntity dispersed = service.kdfKeyDispersion(1, SM4_ECB, kekIndex, kekIndex, null, factor, SM4_ECB, 0,
				SM2PKUtil.SM2PublicKey2Bytes(pair.publicKey()), client);
		// One dispersion level is one SM4 block encryption of the factor under the KEK.
		byte[] derived = sm4(kek, factor);
		// The copy under the public key is converted from WST to GB layout for local decryption.
		// The KEK copy is the derived key encrypted again under the KEK.
		assertArrayEquals(derived, pair.decryptGb(com.brineza.pboc.util.CommonUtil.SM2CipherWSTtoGB(dispersed.getKeyByPk())));
		assertArrayEquals(sm4(kek, derived), dispersed.getKeyByKek());
	}

	@Test
	public void batchKeysAreGeneratedAndTransferred() {
		byte[] kek = bytes(16), iv = bytes(15 + 1), kdk = bytes(8);
		// Three 16-byte keys under kek. Transferring them under the same kek must reproduce each
		// cipher exactly.
		List<SymKeyCipherEntity> keys = service.hsmBatchGenerateKey(3, 16, kek, 0, 0x410, iv, 0x4403, kdk, null, null, client);
		assertEquals(3, keys.size());
		List<SymKeyCipherEntity> moved = service.hsmBatchTransferKey(keys, kek, SM4_ECB, 0, 0x410, iv, 0x4403, kdk, null, null, client);
		for (int i = 0; i < 3; i++) {
			assertEquals(16, moved.get(i).getKeyLen());
			assertArrayEquals(keys.get(i).getKeyByKek(), moved.get(i).getKeyByKek());
			assertArrayEquals(keys.get(i).getKeyByKdk(), moved.get(i).getKeyByKdk());
		}
		// A zeroed check value on the second key must make the whole batch transfer throw.
		keys.get(1).setCheckValue(new byte[16]);
		try {
			service.hsmBatchTransferKey(keys, kek, SM4_ECB, 0, 0x410, iv, 0x4403, kdk, null, null, client);
			fail("a key with a wrong MAC was transferred");
		} catch (HSMException e) {
			// expected
		}
	}

	@Test
	public void batchKeysComeUnderAnRsaPublicKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair rsa = generator.generateKeyPair();
		byte[] kek = bytes(16);
		SymKeyCipherEntity key = service.hsmBatchGenerateKey(1, 16, kek, 0, null, null, null, null, 0x5100, rsa.getPublic().getEncoded(), client).get(0);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
		// PKCS#1 decryption gives the plain key. Its SM4 encryption under kek must equal the KEK
		// copy, which ties both copies to one key.
		assertArrayEquals(key.getKeyByKek(), sm4(kek, cipher.doFinal(key.getKeyByRsaPk())));
	}

	@Test
	public void hsmFilesAreCreatedWrittenReadAndDeleted() {
		byte[] name = "keys.bak".getBytes(StandardCharsets.US_ASCII);
		assertTrue(service.hsmCreateFile(name, 64, client));
		assertTrue(service.hsmWriteFile(name, bytes(20), client));
		// Reads 10 bytes from offset 5 of the 20 bytes written.
		assertArrayEquals(java.util.Arrays.copyOfRange(bytes(20), 5, 15), service.hsmReadFile(name, 5, 10, client));
		// 65 bytes exceed the 64 the file was created with, so the write returns false. A second
		// delete also returns false.
		assertFalse(service.hsmWriteFile(name, bytes(65), client));
		assertTrue(service.hsmDeleteFile(name, client));
		assertFalse(service.hsmDeleteFile(name, client));
	}
}
