/*
 * Public-key base that keeps an X.509 SubjectPublicKeyInfo and a low-level AsymmetricKeyParameter.
 * It converts between the two lazily with the library factories and caches each result. A key
 * built from parameters creates its info form in the constructor, while one built from info
 * creates parameters on demand in getParameter.
 */
package com.brineza.security.cryptography;

import com.brineza.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.brineza.bouncycastle.crypto.params.AsymmetricKeyParameter;
import com.brineza.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import com.brineza.security.exception.BrinezaCryptographyException;

import java.io.IOException;

/**
 * 公钥
 * 
 */
public  abstract class PublicKey extends AsymmetricKey  implements java.security.PublicKey{
	private static final long serialVersionUID = 3778669076403236926L;
	/**
	 * 公钥信息
	 */
	protected SubjectPublicKeyInfo subjectKeyInfo;
	/**
	 * 公钥模长
	 */
	protected int moduleLength;

	/**
	 * 秘钥名字
	 */
	protected String name;
	/**
	 * 秘钥算法
	 */
	protected String algName;
	/**
	 * 转换为DER编码
	 */
	@Override
	public byte[] toDer() throws BrinezaCryptographyException {
		byte[] rst = null;
		try {
			// Calls the getter rather than reading the field, so a missing info form is first
			// created from parameters.
			rst = getSubjectKeyInfo().getEncoded();
		} catch (IOException e) {
			throw new BrinezaCryptographyException(e.getMessage());
		}
		return rst;
	}
	protected PublicKey(AsymmetricKeyParameter parameter) throws BrinezaCryptographyException
	{
		this.parameter = parameter;
		try {
			// getParameter returns the field just assigned, so this converts the caller's
			// parameters at once. A conversion IOException surfaces from the constructor as
			// BrinezaCryptographyException.
			this.subjectKeyInfo =  SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(this.getParameter());
		} catch (IOException e) {
			throw new BrinezaCryptographyException(e.getMessage());
		}
	}
	protected PublicKey(SubjectPublicKeyInfo keyInfo) 
	{
		this.subjectKeyInfo = keyInfo;
	}
	protected PublicKey()
	{
	}
	/**
	 * 获取公钥信息
	 * @return {@link SubjectPublicKeyInfo }对象
	 * @throws BrinezaCryptographyException
	 */
	public SubjectPublicKeyInfo getSubjectKeyInfo() throws BrinezaCryptographyException 
	{
		// Rebuilt from getParameter only when absent, then cached.
		if(this.subjectKeyInfo == null)
		{
			try {
				this.subjectKeyInfo = SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(this.getParameter());
			} catch (IOException e) {
				throw new BrinezaCryptographyException(e.getMessage());
			}
		}
		return this.subjectKeyInfo;
	}
	/**
	 * 秘钥参数
	 * @throws BrinezaCryptographyException
	 */
	@Override
	public AsymmetricKeyParameter getParameter() throws BrinezaCryptographyException {
		if (this.parameter == null) {
			try {
				// Parses the info form into library parameters once. RsaPublicKey overrides this
				// to build from its own structure instead.
				this.parameter = com.brineza.bouncycastle.crypto.util.PublicKeyFactory.createKey(this.subjectKeyInfo);
			} catch (IOException e) {
				throw new BrinezaCryptographyException(e.getMessage());
			}
		}
		return this.parameter;
	}
}
