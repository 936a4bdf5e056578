/*
 * Private-key base that keeps two interchangeable forms, a PKCS#8 PrivateKeyInfo and a low-level
 * AsymmetricKeyParameter. Constructors set one form, and getParameter or getPrivateKeyInfo builds
 * the missing one on first request and caches it. toDer encodes the info form, and AsymmetricKey
 * uses that same info for PEM.
 */
package com.brineza.security.cryptography;

import com.brineza.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import com.brineza.bouncycastle.crypto.params.AsymmetricKeyParameter;
import com.brineza.bouncycastle.crypto.util.PrivateKeyInfoFactory;
import com.brineza.security.exception.BrinezaCryptographyException;

import java.io.IOException;

/**
 * 私钥类
 * 
 */
public abstract class PrivateKey extends AsymmetricKey {
	private static final long serialVersionUID = 3838111581747741390L;
	/**
	 * Null until a constructor sets it or getPrivateKeyInfo derives it from parameter.
	 */
	protected PrivateKeyInfo privateKeyInfo=null;
	/**
	 * 获取密码参数
	 * @return 密码参数
	 */
	@Override
	public AsymmetricKeyParameter getParameter() throws BrinezaCryptographyException
	{
		// A cached parameter wins, so once set it is never rebuilt from privateKeyInfo.
		if (this.parameter != null) {
			return this.parameter;
		}
		if (this.privateKeyInfo != null ) {
			try {
				this.parameter = com.brineza.bouncycastle.crypto.util.PrivateKeyFactory.createKey(this.privateKeyInfo);
			} catch (IOException e) {
				throw new BrinezaCryptographyException(e.getMessage());
			}
		}
		// Still null when neither form was set, as with the no-argument constructor.
		return this.parameter;
	}
	/**
	 * 获取以DER编码的密钥
	 */
	@Override
	public byte[] toDer() throws BrinezaCryptographyException {
		byte[] rst = null;
		try {
			// Goes through the getter, so a key built only from parameters is converted to info
			// form first.
			rst =  getPrivateKeyInfo().getEncoded();
		} catch (IOException e) {
			throw new BrinezaCryptographyException(e.getMessage());
		}
		return rst;
	}
	/**
	 * 
	 * @param parameter 密钥加密参数
	 */
	protected PrivateKey(AsymmetricKeyParameter parameter)
	{
		this.parameter = parameter;
	}
	/**
	 * 
	 * @param keyInfo 私钥信息
	 */
	protected PrivateKey(PrivateKeyInfo keyInfo)
	{
		this.privateKeyInfo = keyInfo;
	}
	protected PrivateKey()
	{
	}
	/**
	 * 获取的密钥信息
	 * @return {@link PrivateKeyInfo}
	 * @throws IOException
	 */
	protected PrivateKeyInfo getPrivateKeyInfo() throws IOException
	{
		if (this.privateKeyInfo != null) {
			return this.privateKeyInfo;
		}
		if(this.parameter != null)
		{
			// Converted once through the library factory and cached, so later calls return the
			// same object.
			this.privateKeyInfo = PrivateKeyInfoFactory.createPrivateKeyInfo(this.parameter);
		}
		return this.privateKeyInfo;
	}
}
