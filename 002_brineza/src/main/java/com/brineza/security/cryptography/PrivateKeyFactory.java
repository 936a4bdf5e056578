/*
 * Turns DER bytes into a private key by trying the ECC parser first and falling back to the RSA
 * parser when that attempt throws.
 */
package com.brineza.security.cryptography;

import com.brineza.security.exception.BrinezaCryptographyException;
import com.brineza.security.util.Util;

public class PrivateKeyFactory {
	/**
	 * 先按ECC私钥解析（PKCS#8中的RSA私钥转为RSA私钥），失败后按RSA私钥解析
	 * @param der DER编码
	 * @return {@link PrivateKey}
	 */
	public static PrivateKey CreatePrivateKey(byte[] der) throws BrinezaCryptographyException
	{
		try {
			EccPrivateKey sk = new EccPrivateKey(der);
			// When the ECC parser reports RSA, the inner key structure is re-encoded and parsed as
			// an RSA key.
			return sk.getAlgorithm().equals(Util.RSA) ? new RsaPrivateKey(sk.privateKeyInfo.parsePrivateKey().toASN1Primitive().getEncoded()) : sk;
		} catch (Exception e) {
		}
		// Any exception above, including one from that conversion, is silently swallowed and leads
		// here.
		return new RsaPrivateKey(der);
	}
}
