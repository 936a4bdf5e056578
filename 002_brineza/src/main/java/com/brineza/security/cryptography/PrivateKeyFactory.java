/*
 * Builds a PrivateKey from DER by first trying the EC PrivateKeyInfo parse and, on any exception,
 * reading the bytes as an RSA key instead.
 */
package com.brineza.security.cryptography;

import com.brineza.security.exception.BrinezaCryptographyException;

public class PrivateKeyFactory {
	/**
	 * 先按ECC私钥解析，失败后按RSA私钥解析
	 * @param der DER编码
	 * @return {@link PrivateKey}
	 */
	public static PrivateKey CreatePrivateKey(byte[] der) throws BrinezaCryptographyException
	{
		try {
			return new EccPrivateKey(der);
		} catch (Exception e) {
		}
		return new RsaPrivateKey(der);
	}
}
