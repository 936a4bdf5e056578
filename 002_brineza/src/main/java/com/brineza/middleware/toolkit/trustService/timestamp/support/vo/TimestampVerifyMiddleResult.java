package com.brineza.middleware.toolkit.trustService.timestamp.support.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB binding for a verifyresult element with three string children, signAlgOid, signature and
 * signatureContent. Fields are bound directly, so accessors play no part in marshalling.
 */
@XmlRootElement(name="verifyresult")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class TimestampVerifyMiddleResult {

	@XmlElement(name="signAlgOid")
	private String signAlgOid;
	
	@XmlElement
	private String signature;
	
	@XmlElement
	private String signatureContent;
	
	@Override
	public String toString() {
		return "TimestampVerifyResultNew [signAlgOid=" + signAlgOid + ", signature=" + signature
				+ ", signatureContent=" + signatureContent + "]";
	}

	public String getSignAlgOid() {
		return signAlgOid;
	}

	public void setSignAlgOid(String signAlgOid) {
		this.signAlgOid = signAlgOid;
	}

	public String getSignature() {
		return signature;
	}

	/**
	 * Assigns the signature field. JAXB uses field access here, so this method's name has no
	 * effect on the XML binding.
	 */
	public void setSignatue(String signatue) {
		this.signature = signatue;
	}

	public String getSignatureContent() {
		return signatureContent;
	}

	public void setSignatureContent(String signatureContent) {
		this.signatureContent = signatureContent;
	}
}
