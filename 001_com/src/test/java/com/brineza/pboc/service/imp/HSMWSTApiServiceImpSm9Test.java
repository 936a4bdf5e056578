package com.brineza.pboc.service.imp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.constants.SymAlgIDEnum;
import com.brineza.pboc.hsm.entity.sm9.SM9RefEnvelopedUserKeyPairEntity;
import com.brineza.pboc.service.HsmStandIn;
import com.brineza.pboc.util.CommonUtil;

import org.junit.Test;

public class HSMWSTApiServiceImpSm9Test extends HsmStandIn {

	private final HSMWSTApiServiceImp imp = new HSMWSTApiServiceImp();

	/**
	 * KGC and ALICE are both 1 but are different indexes: the master key and the user slot.
	 * SIGN_KEY and ENC_KEY are the key types passed on import.
	 */
	private static final int KGC = 1, ALICE = 1, BOB = 2, SM2_INDEX = 5, SIGN_KEY = 1, ENC_KEY = 2;
	private static final int ECB = SymAlgIDEnum.SGD_SM4_ECB.getValue();
	private static final byte[] ALICE_ID = "alice@brineza".getBytes(), BOB_ID = "bob@brineza".getBytes();
	/**
	 * Exactly 16 ASCII bytes, so it serves both as an SM4 key to import and as one ECB block of
	 * plaintext.
	 */
	private static final byte[] BLOCK = "sixteen byte blk".getBytes();

	@Test
	public void userKeysInTheClearAndUnderAKeyHandle() {
		byte[] signKey = imp.hsmGenerateUseSignKey(KGC, ALICE_ID, client);
		byte[] encKey = imp.hsmGenerateUseEncKey(KGC, ALICE_ID, client);
		// The sizes expected from the HSM are a 64-byte sign key and a 128-byte enc key.
		assertEquals(64, signKey.length);
		assertEquals(128, encKey.length);

		byte[] handle = imp.hsmImportKey(BLOCK, client);
		// The same key must come back under the handle, so deriving a key for one KGC and id twice
		// must give the same bytes.
		assertArrayEquals(signKey, imp.hsmDecrypt(handle, ECB, null, imp.hsmGenSM9UsrSignKey(ECB, handle, KGC, ALICE_ID, client), client));
		assertArrayEquals(encKey, imp.hsmDecrypt(handle, ECB, null, imp.hsmGenSM9UsrEncKey(ECB, handle, KGC, ALICE_ID, client), client));
	}

	@Test
	public void encryptForAnIdThenDecryptWithTheImportedUserKey() {
		importUserKey(BOB, BOB_ID, ENC_KEY);
		importUserKey(ALICE, ALICE_ID, ENC_KEY);
		byte[] encMpk = imp.hsmExportSM9EncMastPublicKey(KGC, client);
		byte[] data = "SM9 加密的消息".getBytes();
		// Both encType values, 0 and 1, must decrypt for Bob's slot and must be refused for
		// Alice's slot.
		for (int encType = 0; encType <= 1; encType++) {
			byte[] cipher = imp.hsmSM9ExternalEncrypt(encType, encMpk, data, BOB_ID, client);
			assertArrayEquals(data, imp.hsmSM9InternalDecrypt(null, encType, KGC, BOB, cipher, client));
			try {
				imp.hsmSM9InternalDecrypt(null, encType, KGC, ALICE, cipher, client);
				fail("another user's key decrypted the cipher");
			} catch (HSMException e) {
				// expected
			}
		}
	}

	@Test
	public void signWithTheImportedUserKeyThenVerifyForItsId() {
		importUserKey(ALICE, ALICE_ID, SIGN_KEY);
		byte[] signMpk = imp.hsmExportSM9SignMastPublicKey(KGC, client);
		byte[] data = "SM9 签名的消息".getBytes();
		byte[] signature = imp.hsmSM9InternalSign(KGC, ALICE, data, client);
		// The outside check uses the exported sign master public key and the id; the inside check
		// uses the KGC and user slot.
		assertTrue(imp.hsmSM9ExternalVerify(signMpk, data, signature, ALICE_ID, client));
		assertTrue(imp.hsmSM9InternalVerify(KGC, ALICE, data, signature, client));

		byte[] changed = data.clone();
		changed[0] ^= 1;
		assertFalse(imp.hsmSM9ExternalVerify(signMpk, changed, signature, ALICE_ID, client));
		// The right data and signature with Bob's id must still fail, since the id is bound into
		// the check.
		assertFalse(imp.hsmSM9ExternalVerify(signMpk, data, signature, BOB_ID, client));
		assertFalse(imp.hsmSM9InternalVerify(KGC, ALICE, changed, signature, client));
	}

	@Test
	public void keyAgreementGivesBothUsersTheSameKey() {
		importUserKey(ALICE, ALICE_ID, ENC_KEY);
		importUserKey(BOB, BOB_ID, ENC_KEY);
		// Alice and Bob take opposite roles (1 and 0), each naming the other's id. Both sets of
		// agreement data must exist before either key is derived from the other side's data.
		byte[] rA = imp.hsmGenerateAgreementDataWithSM9(1, KGC, ALICE, 128, BOB_ID, client);
		byte[] rB = imp.hsmGenerateAgreementDataWithSM9(0, KGC, BOB, 128, ALICE_ID, client);
		byte[] keyA = imp.hsmGenerateAgreementKeyWithSM9(1, KGC, ALICE, 128, BOB_ID, rB, client);
		byte[] keyB = imp.hsmGenerateAgreementKeyWithSM9(0, KGC, BOB, 128, ALICE_ID, rA, client);
		// The keys are handles, so they are compared by enciphering under one and deciphering
		// under the other.
		assertArrayEquals(BLOCK, imp.hsmDecrypt(keyB, ECB, null, imp.hsmEncrypt(keyA, ECB, null, BLOCK, client), client));
	}

	@Test
	public void sessionKeysWrappedForAUserAndImportedWithItsKey() {
		importUserKey(BOB, BOB_ID, ENC_KEY);
		byte[] encMpk = imp.hsmExportSM9EncMastPublicKey(KGC, client);

		// a new session key: its handle(2) and its cipher for Bob
		byte[] generated = imp.hsmGenSessionKeyWithSM9(0, 16, encMpk, BOB_ID, client);
		byte[] imported = imp.hsmImportSessionKeyWithSM9(0, KGC, BOB, 0, ECB, encMpk,
				ByteArrayUtil.copyOfRange(generated, 2, generated.length), client);
		assertSameKey(ByteArrayUtil.copyOfRange(generated, 0, 2), imported);

		// the key of a handle wrapped for Bob
		byte[] handle = imp.hsmImportKey(BLOCK, client);
		// With the first argument 1, the existing handle's key is wrapped for Bob, and it must
		// import back as the same key.
		byte[] cipher = imp.hsmSM9ExportSessionKeyByHandle(1, handle, encMpk, BOB_ID, client);
		assertSameKey(handle, imp.hsmImportSessionKeyWithSM9(1, KGC, BOB, 0, ECB, encMpk, cipher, client));
	}

	private void assertSameKey(byte[] handleA, byte[] handleB) {
		// ECB is deterministic, so the same block under two handles gives the same cipher only if
		// their keys match.
		assertArrayEquals(imp.hsmEncrypt(handleA, ECB, null, BLOCK, client), imp.hsmEncrypt(handleB, ECB, null, BLOCK, client));
	}

	/** The user's key from the KGC, enveloped: enciphered with an SM4 key that is enciphered with the device's SM2 key. */
	private void importUserKey(int userIndex, byte[] id, int keyType) {
		// The key is derived again here so that it matches what the KGC gives for this id, as the
		// first test shows.
		byte[] userKey = keyType == SIGN_KEY ? imp.hsmGenerateUseSignKey(KGC, id, client) : imp.hsmGenerateUseEncKey(KGC, id, client);
		byte[] symKey = imp.hsmGenerateRandom(16, client);
		// The random SM4 key goes under the device SM2 public key at SM2_INDEX, then through
		// CommonUtil.SM2CipherGBtoWST into the layout the envelope takes.
		byte[] keyCipher = CommonUtil.SM2CipherGBtoWST(imp.hsmSM2InternalPublicKeyEnc(SM2_INDEX, symKey, client));
		// The same 16 bytes are imported as a handle so the user key can be enciphered with them
		// in ECB.
		byte[] handle = imp.hsmImportKey(symKey, client);
		SM9RefEnvelopedUserKeyPairEntity item = new SM9RefEnvelopedUserKeyPairEntity(1, ECB, imp.hsmEncrypt(handle, ECB, null, userKey, client),
				imp.hsmExportSM9EncMastPublicKey(KGC, client), id, keyCipher);
		// The key goes into slot userIndex; SM2_INDEX and its password are what the HSM uses to
		// open the envelope.
		assertTrue(imp.hsmImportSM9UsrKeyPair(0, keyType, userIndex, SM2_INDEX, "11111111", item, client));
	}
}
