/*
 * Deprecated plain holder for the request XML element, with the same fields as the envelope
 * message but no defaults, no decryption and no signature check. Its parsing constructors decode
 * bytes to a string, using UTF-8 unless an encoding is given, and call transFromXml, which
 * deserializes a temporary instance and copies all seven fields into this one. toBytes writes the
 * current fields back as XML in the given encoding.
 */
package com.brineza.middleware.toolkit.trustService.commons.data;

import com.brineza.middleware.toolkit.trustService.commons.constant.Constants;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.commons.util.XmlUtilities;

import java.io.UnsupportedEncodingException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** 
 * @Desc 弃用通用请求。
 */
@XmlRootElement(name = "request")
@XmlAccessorType(XmlAccessType.FIELD)
@Deprecated
public class TrustServiceRequest {
	
	
	@XmlAttribute(name = "version")
	private String version;

	@XmlElement(name = "type")
	private int type;	

	//签名算法OID
	@XmlElement(name = "signAlgOid")
	String signAlgorithmOid;
	//加密OID
	@XmlElement(name = "encAlgOid")
	String encryptAlgorithmOid;
	//对称密钥
	@XmlElement(name = "symKey")
	byte[] symmetricKey;
	//整个请求的签名
	@XmlElement
	byte[] signature;//PKCS#7
	//签名内容
	@XmlElement(name = "signatureContent")
	byte[] signatureContent;
	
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
	
	public TrustServiceRequest() {
		
	}
	
	public TrustServiceRequest(byte[] xml) {

		try {
			String xmlStr = new String(xml, Constants.DEFAULT_CHARSET);
			transFromXml(xmlStr);
		} catch (Exception e) {
			// Every exception, including an unsupported charset or a parse error already wrapped
			// by transFromXml, is wrapped again under 构建信任服务请求出错！ with the original kept as the
			// cause.
			throw new TrustServiceException("构建信任服务请求出错！",e);
		} 
	}
	
	public TrustServiceRequest(byte[] xml,String encoding) {
		
		try {
			String xmlStr = new String(xml, encoding);
			transFromXml(xmlStr);
		} catch (Exception e) {
			throw new TrustServiceException("构建信任服务请求出错！",e);
		}
	}	

	public TrustServiceRequest(String xml) {

		try {
			transFromXml(xml);
		} catch (Exception e) {
			throw new TrustServiceException("构建信任服务请求出错！",e);
		}
	}
	/**
	 * 序列化成byte数组
	 * @param encoding 字符集编码
	 */
	public byte[] toBytes(String encoding) {
		
		String xmlStr = XmlUtilities.serialize(this,encoding);
		byte[] bytes = null;
		try {
			// Uses the same encoding name as the serialization above; if getBytes rejects it, the
			// result is a TrustServiceException with the original as cause.
			bytes = xmlStr.getBytes(encoding);

		} catch (UnsupportedEncodingException e) {
			throw new TrustServiceException("序列化出错！",e);
		}
		return bytes;

	}	
	/**
	 * 反序列化数据
	 * 
	 * @param xml
	 * @throws TrustServiceException
	 */
	public void transFromXml(String xml) throws TrustServiceException {

		TrustServiceRequest trustServiceRequest = null;
		try {
			
			// Public, so it can also be called on an existing instance to overwrite every field; a
			// null or unparsable input leaves the earlier values in place, because copying starts
			// only after deserialization succeeds.
			trustServiceRequest = XmlUtilities.deserialize(TrustServiceRequest.class, xml);
			
			if (trustServiceRequest==null) {
				throw new Exception("数据格式不正确或数据为空");
			}			
			
			this.version = trustServiceRequest.getVersion();
			this.type = trustServiceRequest.getType();
			this.encryptAlgorithmOid = trustServiceRequest.getEncryptAlgorithmOid();
			this.signAlgorithmOid = trustServiceRequest.getSignAlgorithmOid();
			this.signature = trustServiceRequest.getSignature();
			this.signatureContent = trustServiceRequest.getSignatureContent ();
			this.symmetricKey=trustServiceRequest.getSymmetricKey();
			

		} catch (Exception ex) {
			// The message appends the full input XML, so for a null deserialization it reads
			// 序列化请求数据错误，数据格式不正确或数据为空, 数据内容为:<xml>.
			throw new TrustServiceException("序列化请求数据错误，" + ex.getMessage() + ", 数据内容为:" + xml,ex);
		}		
	}	
	
	@Override
	public String toString() {
		return "TrustServiceRequest [version=" + version + ", type=" + type
				+ ", signAlgorithmOid=" + signAlgorithmOid
				+ ", encryptAlgorithmOid=" + encryptAlgorithmOid
				+ ", symmetricKey=" + symmetricKey
				+ ", signature=" + signature
				+ ", signatureContent=" + signatureContent
				+ "]";
	}



}
