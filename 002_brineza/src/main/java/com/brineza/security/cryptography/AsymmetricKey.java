/*
 * Abstract base for the key classes. It holds an AsymmetricKeyParameter that subclasses set or
 * derive in getParameter, and it declares DER export and modulus length. It implements PEM export
 * on top of each subclass's ASN.1 key-info object.
 */
package com.brineza.security.cryptography;

import com.brineza.bouncycastle.crypto.params.AsymmetricKeyParameter;
import com.brineza.bouncycastle.openssl.jcajce.JcaPEMWriter;
import com.brineza.security.exception.BrinezaCryptographyException;

import java.io.StringWriter;
import java.security.Key;

/**
 * 非对称密钥
 * 
 */
public abstract class AsymmetricKey implements Key {
	private static final long serialVersionUID = 5241762674726618475L;
	/**
	 * Cached low-level form of the key. Subclasses set it in a constructor or build it on the
	 * first getParameter call.
	 */
	protected AsymmetricKeyParameter parameter;
	/**
	 * 获取密码参数
	 * @return {@link AsymmetricKeyParameter}密码参数
	 * @throws BrinezaCryptographyException 	未有效解码所要获取的参数
	 */
	public abstract AsymmetricKeyParameter getParameter() throws BrinezaCryptographyException;
	/**
	 * 密钥以DER编码方式呈现
	 * @return DER编码字节流
	 * @throws BrinezaCryptographyException 编码失败
	 */
	public abstract byte[] toDer() throws BrinezaCryptographyException ;
	/**
	 * 获取模长
	 * @return int  模长（以bit为单位）
	 */
	public abstract int getModuleLength();
	
	/**
	 * 获取pem格式 会对密钥进行解码过程
	 * @return 密钥pem
	 * @throws BrinezaCryptographyException  解码或编码失败
	 */
	public String getPem() throws BrinezaCryptographyException{
		String rst = null;
		try {
			StringWriter writer = new StringWriter();
			JcaPEMWriter pem = new JcaPEMWriter(writer);
			// The structure is chosen by runtime type: this package's PublicKey writes its
			// SubjectPublicKeyInfo, and anything else is cast to PrivateKey. RsaPrivateKey
			// therefore takes the private branch even though it implements
			// java.security.PublicKey.
			pem.writeObject(this instanceof PublicKey ? ((PublicKey) this).getSubjectKeyInfo() : ((PrivateKey) this).getPrivateKeyInfo());
			// Closing the PEM writer flushes it, so the StringWriter is read only after the close.
			pem.close();
			rst = writer.toString();
			writer.close();
		} catch (Exception e) {
			// Every failure, including a failed cast or encoding, is rethrown carrying only the
			// original message.
			throw new BrinezaCryptographyException(e.getMessage());
		}
		return rst;
	}
}
