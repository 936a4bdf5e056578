package com.brineza.middleware.toolkit.trustService.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brineza.bouncycastle.util.encoders.Base64;

import java.util.Arrays;

import org.junit.Test;

/**
 * 密码工具：随机数
 */
public class CryptoUtilTest {

	@Test
	public void softwareRandom() {
		assertEquals(64, CryptoUtil.generateRandomBytes().length);
		assertEquals(64, Base64.decode(CryptoUtil.generateRandom()).length);
		assertTrue(!Arrays.equals(CryptoUtil.generateRandomBytes(), CryptoUtil.generateRandomBytes()));
	}
}
