/*
 * Checks SerHsmApiServiceImpl for random bytes, SM4 with a plainly imported key, SM3 and HMAC-SM3,
 * and keys generated under a KEK and imported back. Results are compared with a fixed value, with
 * Bouncy Castle, or with a second handle to the same key.
 */
package com.brineza.pboc.service.imp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.constants.KeyTypeEnum;
import com.brineza.pboc.hsm.entity.response.SymKeyEntity;
import com.brineza.pboc.service.HsmStandIn;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

/** SerHsmApiServiceImpl's random, symmetric, hash and key methods against the HSM stand-in. */
public class SerHsmApiServiceImplTest extends HsmStandIn {

	/**
	 * SM4_ECB is the algorithm id used here. KEK is the internal index created in
	 * keysGeneratedUnderKekImportedAndDestroyed.
	 */
	private static final int SM4_ECB = 0x401, KEK = 51;

	private final SerHsmApiServiceImpl service = new SerHsmApiServiceImpl();

	@Test
	public void randomAndSymmetricCrypto() {
		assertEquals(32, service.generateRandom(32, client).length);
		// GB/T 32907 example: key = plain = 0123456789ABCDEFFEDCBA9876543210
		byte[] key = ByteArrayUtil.hexString2Bytes("0123456789ABCDEFFEDCBA9876543210");
		byte[] handle = service.hsmImportPlainKey(key, client);
		// ECB takes no IV, hence null.
		byte[] cipher = service.hsmSingleSymEnc(handle, SM4_ECB, null, key, client);
		assertEquals("681EDF34D206965E86B3E94F536E4246", ByteArrayUtil.toHexString(cipher));
		assertArrayEquals(key, service.hsmSingleSymDec(handle, SM4_ECB, null, cipher, client));
	}

	@Test
	public void hashAndHmac() {
		byte[] data = bytes(3000), key = bytes(16);
		SM3Digest sm3 = new SM3Digest();
		sm3.update(data, 0, data.length);
		byte[] expected = new byte[32];
		sm3.doFinal(expected, 0);
		assertArrayEquals(expected, service.hsmHash(3, 0, null, null, data, client));
		HMac hmac = new HMac(new SM3Digest());
		hmac.init(new KeyParameter(key));
		hmac.update(data, 0, data.length);
		// HMAC-SM3 output is also 32 bytes, so expected is reused and fully overwritten.
		hmac.doFinal(expected, 0);
		assertArrayEquals(expected, service.hmacSM3Hash(data, null, key, client));
	}

	@Test
	public void keysGeneratedUnderKekImportedAndDestroyed() {
		// The internal KEK at 51 is made through HSMWSTApiServiceImp before SerHsmApiServiceImpl
		// generates a key under it.
		new HSMWSTApiServiceImp().hsmGenerateKey(3, KEK, 0, 0, null, 0, null, 16, 0, client);
		SymKeyEntity key = service.hsmGenerateKey(128, KeyTypeEnum.HSM_KEY_TYPE_KEK, KEK, client);
		// The reimported handle must encrypt a block to the same cipher as the original, which
		// shows it holds the same key. Only the reimported handle is destroyed.
		byte[] imported = service.hsmImportKeyByKek(key.getKeyCipher(), KEK, client);
		assertArrayEquals(service.hsmSingleSymEnc(key.getKeyHandle(), SM4_ECB, null, bytes(16), client),
				service.hsmSingleSymEnc(imported, SM4_ECB, null, bytes(16), client));
		assertTrue(service.hsmDestroyKeyHandle(imported, client));
	}
}
