/*
 * Turns public-key DER into a concrete PublicKey. The DER is first parsed as a
 * SubjectPublicKeyInfo and classified by its algorithm OID. Only if that path throws is the input
 * read as a bare RSA public key structure.
 */
package com.brineza.security.cryptography;

import com.brineza.security.exception.BrinezaCryptographyException;
import com.brineza.security.util.Util;

import java.io.IOException;

/**
 * 类说明
 * 公钥工厂
 */
public class PublicKeyFactory {
	public static PublicKey CreatePublicKey(byte[] keyDer) throws BrinezaCryptographyException
	{
		// 先按ECC公钥解析，失败后按RSA公钥解析
		try{
			EccPublicKey pk = new EccPublicKey(keyDer);
			// An info-wrapped key whose algorithm equals Util.RSA is rewrapped as RsaPublicKey;
			// any other algorithm stays an EccPublicKey.
			return pk.getAlgorithm().equals(Util.RSA) ? new RsaPublicKey(pk.getSubjectKeyInfo()) : pk;
		}
		catch(Exception e)
		{
			try {
				return new RsaPublicKey(keyDer);
			} catch (IOException e1) {
				// The message comes from the first exception, e, not from the RSA failure e1.
				throw new BrinezaCryptographyException(e.getMessage());
			}
		}
	}
}
