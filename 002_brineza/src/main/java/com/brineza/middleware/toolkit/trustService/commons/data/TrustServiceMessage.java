/*
 * Maps a JAXB "envelope" XML message to fields and removes its protection while reading it. Every
 * parsing constructor funnels into transFromXml, which deserializes a temporary instance, copies
 * its fields into this one, and for types 2 and 3 replaces signatureContent with plaintext
 * decrypted on a cryptographic device using the carried symmetric key. The constructor that also
 * takes a certificate then checks the PKCS#7 signature when type is 1. toBytes goes the other way,
 * serializing the current field values back to XML bytes.
 */
package com.brineza.middleware.toolkit.trustService.commons.data;

import com.brineza.jseapi.base.data.key.SymKey;
import com.brineza.jseapi.device.BaseInterface;
import com.brineza.jseapi.device.InterProvider;
import com.brineza.middleware.toolkit.trustService.commons.constant.Constants;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.commons.util.CryptoUtil;
import com.brineza.middleware.toolkit.trustService.commons.util.XmlUtilities;

import java.io.UnsupportedEncodingException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * @Desc 记录序列化得到的request对象数据信息(自带解密/验签)
 */
@XmlRootElement(name = "envelope")
@XmlAccessorType(XmlAccessType.FIELD)
public class TrustServiceMessage {

	/**
	 * These defaults hold for instances built with the no-arg constructor; the parsing
	 * constructors overwrite every field with the deserialized values.
	 */
	@XmlAttribute(name = "version")
	private String version = "1.0";

	// 安全保护类型：0 明文，1 签名，2、3 加密
	@XmlElement(name = "type")
	private int type;

	// 签名算法OID
	@XmlElement(name = "signAlgOid")
	String signAlgorithmOid = "";
	// 加密OID
	@XmlElement(name = "encAlgOid")
	String encryptAlgorithmOid = "";
	// 对称密钥
	@XmlElement(name = "symKey")
	byte[] symmetricKey = new byte[0];
	// 整个请求的签名
	@XmlElement
	byte[] signature = new byte[0];// PKCS#7
	// 签名内容
	@XmlElement(name = "signatureContent")
	byte[] signatureContent;

	/**
	 * JAXB creates instances through a no-arg constructor; this one does no parsing or decryption.
	 */
	public TrustServiceMessage() {

	}

	/**
	 * 创建方法
	 * 
	 * @param xml
	 * @throws TrustServiceException
	 */
	public TrustServiceMessage(byte[] xml) throws TrustServiceException {

		try {
			String xmlStr = new String(xml, Constants.DEFAULT_CHARSET);
			transFromXml(xmlStr);
		} catch (UnsupportedEncodingException e) {
			throw new TrustServiceException("不支持UTF-8字符编码");
		} catch (TrustServiceException e) {
			throw e;
		}
	}

	/**
	 * 创建方法
	 * 
	 * @param xml
	 * @param encoding
	 *            字符编码
	 */
	public TrustServiceMessage(byte[] xml, String encoding) {

		try {
			// An unknown encoding name is rethrown as a TrustServiceException that names the
			// encoding; parse and decryption failures pass through unchanged.
			String xmlStr = new String(xml, encoding);
			transFromXml(xmlStr);
		} catch (UnsupportedEncodingException e) {
			throw new TrustServiceException("不支持" + encoding + "字符编码");
		} catch (TrustServiceException e) {
			throw e;
		}
	}

	/**
	 * 创建方法
	 * 
	 * @param xml
	 *            字符串
	 * @throws TrustServiceException
	 */
	public TrustServiceMessage(String xml) throws TrustServiceException {
		try {
			transFromXml(xml);
		} catch (TrustServiceException e) {
			throw e;
		}
	}

	/**
	 * 创建请求
	 * 
	 * @param xml 签名xml字节内容
	 * @param cert 对应公钥证书byte
	 * @throws TrustServiceException
	 */
	public TrustServiceMessage(byte[] xml, byte[] cert)
			throws TrustServiceException {

		try {
			// Any failure here, including a TrustServiceException from transFromXml, is wrapped
			// again under a generic deserialization message, keeping the cause.
			String xmlStr = new String(xml, Constants.DEFAULT_CHARSET);
			transFromXml(xmlStr);

		} catch (UnsupportedEncodingException e) {
			throw new TrustServiceException("不支持UTF-8字符编码");
		} catch (Exception e) {
			throw new TrustServiceException("反序列化数据出错", e);
		}
		// Only type 1 is verified; for types 0, 2 and 3 no signature check runs, and for 2 and 3
		// signatureContent already holds the decrypted plaintext.
		if (1 == this.type) {
			boolean r = false;
			try {
				// The signed content and the signature come from the parsed envelope, while cert
				// supplies the public key; a thrown error and a false result both end in
				// TrustServiceException.
				r = CryptoUtil.VerifyPKCS7Signature(
						this.getSignatureContent(), this.getSignature(),cert);
			} catch (Exception e) {
				e.printStackTrace();
				throw new TrustServiceException("验签失败:" + e.getMessage(), e);
			}
			if (false == r) {
				throw new TrustServiceException("验签失败");
			}
		}
	}

	/**
	 * 反序列化数据
	 * 
	 * @param xml
	 * @throws TrustServiceException
	 */
	private void transFromXml(String xml) throws TrustServiceException {

		// deserialize builds a separate instance, so the ciphertext is copied into this object
		// first and then decrypted in place.
		TrustServiceMessage trustServiceRequest = null;
		try {

			trustServiceRequest = XmlUtilities.deserialize(
					TrustServiceMessage.class, xml);

			// A null result is raised as a plain Exception so the outer catch wraps it like any
			// other parse error.
			if (trustServiceRequest == null) {
				throw new Exception("数据格式不正确或数据为空");
			}

			this.version = trustServiceRequest.getVersion();
			this.type = trustServiceRequest.getType();
			this.encryptAlgorithmOid = trustServiceRequest
					.getEncryptAlgorithmOid();
			this.signAlgorithmOid = trustServiceRequest.getSignAlgorithmOid();
			this.signature = trustServiceRequest.getSignature();
			this.signatureContent = trustServiceRequest.getSignatureContent();
			this.symmetricKey = trustServiceRequest.getSymmetricKey();
			// 如果既不是明文也不是签名，则根据类型适配解密方法
			if (0 != this.type
					&& 1 != this.type) {
				// Types 2 and 3 run the same device sequence: create, initialize, open, log in
				// with the device PIN, decrypt, close and finalize. For example, type 2 with
				// symKey K and ciphertext C leaves signatureContent = symDecrypt(K, C). In type 2,
				// setup failures are reported as decryption failures; in type 3 they reach the
				// outer catch directly.
				if (2 == this.type) {

					BaseInterface inter = null;
					try {
						inter = InterProvider
								.createInstanse();
						inter.initialize();
						inter.openDevice(3);
						inter.loginDevice(CryptoUtil.getDevicePin().getBytes());
						byte[] sysmKey = this.getSymmetricKey();
						this.signatureContent = inter.symDecrypt(new SymKey(
								sysmKey), this.getSignatureContent());
					} catch (Exception ex) {
						// On failure signatureContent is cleared, so the ciphertext is not left in
						// place of the content.
						this.signatureContent = null;
						throw new TrustServiceException("解密失败，"
								+ ex.getMessage(),ex);
					} finally {
						// The null check covers createInstanse itself failing, in which case there
						// is no device to close.
						if (inter != null) {
							inter.closeDevice();
							inter.finaliz();
						}
					}

				} else if (3 == this.type) {
					BaseInterface inter = InterProvider
							.createInstanse();
					inter.initialize();
					inter.openDevice(3);
					inter.loginDevice(CryptoUtil.getDevicePin().getBytes());
					try {
						byte[] sysmKey = this.getSymmetricKey();
						this.signatureContent = inter.symDecrypt(new SymKey(
								sysmKey), this.getSignatureContent());
					} catch (Exception ex) {
						this.signatureContent = null;
						throw new TrustServiceException("解密失败，"
								+ ex.getMessage(),ex);
					} finally {
						inter.closeDevice();
						inter.finaliz();
					}

				} else {
					// Any type outside 0 to 3, such as 4 or -1, is rejected here.
					throw new TrustServiceException("安全保护类型不正确");
				}

			}

		} catch (Exception ex) {
			// Every failure in this method, including the TrustServiceExceptions above, is
			// rewrapped with the full XML text appended to the message.
			throw new TrustServiceException("序列化请求数据错误, "
					+ ex.getMessage() + ", 数据内容为:" + xml, ex);
		}
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getSignAlgorithmOid() {
		return signAlgorithmOid;
	}

	public void setSignAlgorithmOid(String signAlgorithmOid) {
		this.signAlgorithmOid = signAlgorithmOid;
	}

	public String getEncryptAlgorithmOid() {
		return encryptAlgorithmOid;
	}

	public void setEncryptAlgorithmOid(String encryptAlgorithmOid) {
		this.encryptAlgorithmOid = encryptAlgorithmOid;
	}

	public byte[] getSymmetricKey() {
		return symmetricKey;
	}

	public void setSymmetricKey(byte[] symmetricKey) {
		this.symmetricKey = symmetricKey;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public byte[] getSignatureContent() {
		return signatureContent;
	}

	public void setSignatureContent(byte[] signatureContent) {
		this.signatureContent = signatureContent;
	}

	@Override
	public String toString() {
		// Byte arrays are concatenated directly, so they print as array identity strings, not as
		// their contents.
		return "TrustServiceRequest [version=" + version + ", type=" + type
				+ ", signAlgorithmOid=" + signAlgorithmOid
				+ ", encryptAlgorithmOid=" + encryptAlgorithmOid
				+ ", symmetricKey=" + symmetricKey
				+ ", signature=" + signature
				+ ", signatureContent=" + signatureContent
				+ "]";
	}

	/**
	 * 序列化成byte数组
	 * 
	 * @param encoding
	 *            字符集编码
	 */
	public byte[] toBytes(String encoding) {

		// The same encoding is passed to serialize and also used to turn the resulting string into
		// bytes.
		String xmlStr = XmlUtilities.serialize(this, encoding);
		byte[] bytes = null;
		try {
			bytes = xmlStr.getBytes(encoding);

		} catch (UnsupportedEncodingException e) {
			throw new TrustServiceException("不支持" + encoding + "字符编码");
		}
		return bytes;

	}
}
