package com.brineza.pboc.service.imp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.constants.SymAlgIDEnum;
import com.brineza.pboc.hsm.constants.SymPaddingTypeEnum;
import com.brineza.pboc.hsm.entity.Configuration;
import com.brineza.pboc.mina.client.Client;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.hsm.HsmStub;

public class HSMWSTApiServiceImpTest {

	private HsmStub hsm;
	private Client client;
	private final HSMWSTApiServiceImp imp = new HSMWSTApiServiceImp();

	@Before
	public void start() throws Exception {
		hsm = new HsmStub("127.0.0.1", 0);
		Configuration.getInstance().initConfig(Collections.singletonList("127.0.0.1"), hsm.getPort(), 1, 5, 5, "1");
		client = new Client("127.0.0.1", hsm.getPort(), 5, 5);
		client.initConnector(false);
	}

	@After
	public void stop() throws Exception {
		client.disposeConnector();
		hsm.close();
		Configuration.getInstance().resetConfig();
	}

	@Test
	public void sm4RoundTripThroughAnImportedKeyHandle() {
		// GB/T 32907 example: key = plain = 0123456789ABCDEFFEDCBA9876543210
		byte[] key = ByteArrayUtil.hexString2Bytes("0123456789ABCDEFFEDCBA9876543210");
		byte[] handle = imp.hsmImportKey(key, client);
		int ecb = SymAlgIDEnum.SGD_SM4_ECB.getValue();
		assertEquals("681EDF34D206965E86B3E94F536E4246", ByteArrayUtil.toHexString(imp.hsmEncrypt(handle, ecb, null, key, client)));

		// padding flag: any length goes in, PKCS7 padded to whole blocks and removed again
		byte[] text = "twenty-one bytes long".getBytes();
		int pkcs7 = SymPaddingTypeEnum.PKCS7_PADDING.getValue();
		byte[] cipher = imp.hsmEncrypt(handle, ecb, null, text, pkcs7, client);
		assertEquals(32, cipher.length);
		assertArrayEquals(text, imp.hsmDecrypt(handle, ecb, null, cipher, pkcs7, client));

		// CBC without a padding flag
		byte[] iv = new byte[16];
		byte[] blocks = "0123456789abcdef0123456789abcdef".getBytes();
		int cbc = SymAlgIDEnum.SGD_SM4_CBC.getValue();
		byte[] cbcCipher = imp.hsmEncrypt(handle, cbc, iv, blocks, client);
		// the two equal blocks are chained into different cipher blocks
		assertFalse(Arrays.equals(ByteArrayUtil.copyOfRange(cbcCipher, 0, 16), ByteArrayUtil.copyOfRange(cbcCipher, 16, 32)));
		assertArrayEquals(blocks, imp.hsmDecrypt(handle, cbc, iv, cbcCipher, client));

		assertTrue(imp.hsmDestoryKey(handle, client));
		try {
			imp.hsmEncrypt(handle, ecb, null, key, client);
			fail("the destroyed key handle still encrypts");
		} catch (HSMException e) {
			// expected
		}
	}

	@Test
	public void sm2InternalPublicKeyEncThenPrivateKeyDecGivesTheDataBack() {
		byte[] data = "SM2 内部密钥加解密".getBytes();
		// as util/TestPerformance: ("wst", 6, key index, data), then (format 1, key index, password, cipher)
		byte[] cipher = imp.hsmSM2InternalPublicKeyEnc("wst", 6, 3, data, client);
		assertArrayEquals(data, imp.hsmSM2InternalPrivateKeyDec(1, 3, "11111111", cipher, client));
		// as util/P7EnvelopedDataUtils: (key index, "wst", cipher)
		assertArrayEquals(data, imp.hsmSM2InternalPrivateKeyDec(3, "wst", cipher, client));
		try {
			imp.hsmSM2InternalPrivateKeyDec(1, 4, "11111111", cipher, client);
			fail("another key index decrypted the cipher");
		} catch (HSMException e) {
			// expected
		}
	}
}
