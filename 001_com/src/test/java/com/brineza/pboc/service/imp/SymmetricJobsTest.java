/*
 * Checks the session-key and symmetric-cipher methods of HSMWSTApiServiceImp. It covers keys made
 * under a KEK, under internal or external SM2 keys and under other key handles, and encryption
 * with each padding flag. It also covers data longer than one packet, CBC-MAC, and re-encryption
 * from one key to another. encryptBlock ECB-encrypts the fixed IV so two handles can be compared
 * by their output, and cbc gives a plain CBC reference.
 */
package com.brineza.pboc.service.imp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.constants.SymPaddingTypeEnum;
import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.service.HsmStandIn;
import com.brineza.pboc.service.Sm2Local;

import cn.com.brineza.common.array.ByteArrayUtil;

import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.BeforeClass;
import org.junit.Test;

/** Session keys and symmetric crypto of HSMWSTApiServiceImp against the HSM stand-in. */
public class SymmetricJobsTest extends HsmStandIn {

	/**
	 * SM4 algorithm ids, and the internal indices that the class setup creates.
	 */
	private static final int SM4_ECB = 0x401, SM4_CBC = 0x402, KEK = 11, SM2 = 12;
	/**
	 * Serves both as the CBC IV and as the block that encryptBlock encrypts.
	 */
	private static final byte[] IV = bytes(16);

	private final HSMWSTApiServiceImp service = new HSMWSTApiServiceImp();

	/**
	 * Runs once on its own connection, so the KEK at 11 and the SM2 key at 12 exist for every
	 * test.
	 */
	@BeforeClass
	public static void internalKeys() {
		Client c = HsmStandIn.client();
		HSMWSTApiServiceImp s = new HSMWSTApiServiceImp();
		assertTrue(s.hsmGenerateKey(3, KEK, 0, 0, null, 0, null, 16, 0, c));
		assertTrue(s.hsmGenerateKey(2, SM2, 0, 0, null, 256, "11111111", 0, 0, c));
		HsmStandIn.release(c);
	}


	/**
	 * There is no padding and processBlock steps one block at a time, so the data must be whole
	 * blocks. 61440 * 2 + 48 is whole blocks for both 16- and 8-byte blocks.
	 */
	private static byte[] cbc(BlockCipher engine, byte[] key, byte[] iv, byte[] data) {
		CBCBlockCipher cbc = new CBCBlockCipher(engine);
		cbc.init(true, new ParametersWithIV(new KeyParameter(key), iv));
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i += cbc.getBlockSize()) {
			cbc.processBlock(data, i, out, i);
		}
		return out;
	}

	/**
	 * The same key gives the same output, which lets tests compare handles without seeing the key
	 * bytes.
	 */
	private byte[] encryptBlock(byte[] handle) {
		return service.hsmEncrypt(handle, SM4_ECB, null, IV, client);
	}

	@Test
	public void sessionKeyUnderKekIsImportedAgainAndDestroyed() {
		// Element 0 is the new key's handle, and element 1 is its cipher under the KEK.
		List<Object> generated = service.hsmGenerateKeyWithKEK(SM4_ECB, KEK, client);
		byte[] handle = (byte[]) generated.get(0);
		byte[] imported = service.hsmImportKeyWithKEK(KEK, (byte[]) generated.get(1), client);
		assertArrayEquals(encryptBlock(handle), encryptBlock(imported));
		// Once the handle is destroyed, using it must throw HSMException.
		assertTrue(service.hsmDestoryKey(handle, client));
		try {
			encryptBlock(handle);
			fail("a destroyed key still encrypts");
		} catch (HSMException e) {
			// expected
		}
	}

	@Test
	public void sessionKeyUnderInternalSm2KeyIsImportedWithItsPrivateKey() {
		// Element 1, the key under index 12's public key, is opened with that index's private key.
		// No password is passed.
		List<Object> generated = service.hsmSM2GenerateKeyWithIPK(SM2, 16, client);
		byte[] imported = service.hsmSM2ImportKeyWithISK(SM2, (byte[]) generated.get(1), client);
		assertArrayEquals(encryptBlock((byte[]) generated.get(0)), encryptBlock(imported));
	}

	@Test
	public void sessionKeyUnderExternalPublicKeyIsExportedUnderIt() throws Exception {
		Sm2Local caller = new Sm2Local();
		List<Object> generated = service.hsmSM2GenerateKeyWithEPK(0, 16, caller.publicKey(), client);
		byte[] handle = (byte[]) generated.get(0);
		// The caller's private key opens the cipher, so the plain key is known and can be imported
		// as a second handle.
		byte[] key = caller.decryptGb((byte[]) generated.get(1));
		assertArrayEquals(encryptBlock(handle), encryptBlock(service.hsmImportKey(key, client)));
		// Exporting again by handle under the same public key must decrypt to the same plain key.
		assertArrayEquals(key, caller.decryptGb(service.hsmSM2ExportSessionKeyByHandle(handle, caller.publicKey(), client)));
	}

	@Test
	public void keysGeneratedAndImportedUnderKeyHandles() {
		byte[] protect = service.hsmImportKey(bytes(16), client);
		// SM4-ECB is deterministic, so exporting the reimported key under the same protecting
		// handle gives back the exact cipher generated.
		byte[] cipher = service.hsmGenerateKeyByKeyHandle(16, protect, SM4_ECB, client);
		byte[] imported = service.hsmImportKeyByKeyHandle(protect, SM4_ECB, cipher, client);
		assertArrayEquals(cipher, service.hsmExportKeyWithSessionKey(imported, protect, SM4_ECB, client));
	}

	@Test
	public void encryptAndDecryptWithEachPaddingFlag() {
		byte[] handle = service.hsmImportKey(bytes(16), client);
		for (SymPaddingTypeEnum flag : SymPaddingTypeEnum.values()) {
			// Unpadded data must be whole blocks, so it is 32 bytes. Padded flags get 37 bytes,
			// which round up to 48: three blocks, with 11 bytes of padding.
			byte[] data = bytes(flag == SymPaddingTypeEnum.NOT_PADDING ? 32 : 37);
			byte[] cipher = service.hsmEncrypt(handle, SM4_CBC, IV, data, flag.getValue(), client);
			assertEquals(flag + " cipher length", flag == SymPaddingTypeEnum.NOT_PADDING ? 32 : 48, cipher.length);
			assertArrayEquals(flag.toString(), data, service.hsmDecrypt(handle, SM4_CBC, IV, cipher, flag.getValue(), client));
		}
	}

	@Test
	public void tripleDesPkcs7PaddingFillsEightByteBlocksAsTheJdk() throws Exception {
		byte[] key = bytes(24);
		byte[] data = bytes(20);
		byte[] handle = service.hsmImportKey(key, client);
		int pkcs7 = SymPaddingTypeEnum.PKCS7_PADDING.getValue();
		// SGD_3DES_ECB of the device (0x0801, sent as 0x23)
		byte[] cipher = service.hsmEncrypt(handle, 0x0801, null, data, pkcs7, client);
		// JDK PKCS5Padding pads to the 8-byte 3DES block, so 20 bytes become 24 with four pad
		// bytes. The HSM's PKCS7 flag must give the same cipher.
		Cipher jdk = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
		assertEquals(24, cipher.length);
		assertArrayEquals(jdk.doFinal(data), cipher);
		assertArrayEquals(data, service.hsmDecrypt(handle, 0x0801, null, cipher, pkcs7, client));
	}

	@Test
	public void dataLongerThanAPacketIsChainedAcrossPackets() {
		// 122928 bytes: two full 61440-byte packets and 48 bytes more, so the chaining state must
		// carry over two packet boundaries.
		byte[] data = bytes(61440 * 2 + 48);
		// SM4-CBC, AES-CBC (device id 0x21), 3DES-CBC (device id 0x25)
		int[] algs = {SM4_CBC, 0x21, 0x25};
		BlockCipher[] engines = {new SM4Engine(), new AESEngine(), new DESedeEngine()};
		int[] keyLens = {16, 16, 24};
		for (int i = 0; i < algs.length; i++) {
			byte[] key = bytes(keyLens[i]);
			// IV length follows the block size: 16 for SM4 and AES, 8 for 3DES.
			byte[] iv = bytes(engines[i].getBlockSize());
			byte[] handle = service.hsmImportKey(key, client);
			byte[] cipher = service.hsmEncrypt(handle, algs[i], iv, data, client);
			assertArrayEquals("alg " + algs[i], cbc(engines[i], key, iv, data), cipher);
			assertArrayEquals("alg " + algs[i], data, service.hsmDecrypt(handle, algs[i], iv, cipher, client));
		}
	}

	@Test
	public void macIsTheCbcMacOfTheSessionKey() {
		byte[] key = bytes(16);
		byte[] data = bytes(40);
		// A 128-bit MAC size keeps the whole SM4 block. Bouncy Castle zero-fills the last partial
		// block of the 40 bytes, and the HSM's 0x410 MAC must match that.
		CBCBlockCipherMac mac = new CBCBlockCipherMac(new SM4Engine(), 128);
		mac.init(new ParametersWithIV(new KeyParameter(key), IV));
		mac.update(data, 0, data.length);
		byte[] expected = new byte[16];
		mac.doFinal(expected, 0);
		assertArrayEquals(expected, service.hsmCalculateMAC(service.hsmImportKey(key, client), 0x410, IV, data, client));
	}

	@Test
	public void dataIsReencryptedFromOneKeyToAnother() {
		byte[] a = service.hsmImportKey(bytes(16), client);
		byte[] b = service.hsmImportKey(java.util.Arrays.copyOf(bytes(32), 16), client);
		byte[] data = bytes(64);
		byte[] underA = service.hsmEncrypt(a, SM4_ECB, null, data, client);
		// In one call, decrypts under a in ECB and re-encrypts under b in CBC with IV.
		byte[] underB = service.hsmTranslateOnePacketDataCipher(a, SM4_ECB, null, b, SM4_CBC, IV, underA, client);
		assertArrayEquals(data, service.hsmDecrypt(b, SM4_CBC, IV, underB, client));
		// hsmTransEncryptData names keys by int, here each handle read as a big-endian int. It
		// uses ECB on both sides.
		underB = service.hsmTransEncryptData(underA, ByteArrayUtil.BigEndian.toInt(a), ByteArrayUtil.BigEndian.toInt(b), SM4_ECB, null, null, null, client);
		assertArrayEquals(data, service.hsmDecrypt(b, SM4_ECB, null, underB, client));
	}

	@Test
	public void dataOfMoreThanOnePacketIsReencryptedUnderCbc() throws Exception {
		byte[] keyA = bytes(16), ivA = Arrays.copyOf(bytes(48), 16), keyB = Arrays.copyOf(bytes(32), 16);
		// Arbitrary bytes are treated as ciphertext. 61440 + 48 bytes is whole AES blocks spanning
		// two packets.
		byte[] underA = bytes(61440 + 48);
		// AES-CBC (device id 0x21) under both keys
		byte[] underB = service.hsmTranslateDataCipher(service.hsmImportKey(keyA, client), 0x21, ivA,
				service.hsmImportKey(keyB, client), 0x21, IV, underA, client);
		// The reference decrypts under keyA with ivA and re-encrypts under keyB with IV. The HSM
		// must therefore carry CBC state across the packet boundary on both sides.
		Cipher jdk = Cipher.getInstance("AES/CBC/NoPadding");
		jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyA, "AES"), new IvParameterSpec(ivA));
		byte[] plain = jdk.doFinal(underA);
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyB, "AES"), new IvParameterSpec(IV));
		assertArrayEquals(jdk.doFinal(plain), underB);
	}
}
