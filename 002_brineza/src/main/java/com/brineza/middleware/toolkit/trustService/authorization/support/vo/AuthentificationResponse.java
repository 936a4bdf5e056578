/*
 * Parses an authorization reply whose root is signatureContent, holding a nonce and a content
 * element that wraps one result. Each parsing constructor hands the XML text to transFromXml,
 * which deserializes a fresh instance through XmlUtilities and copies its nonce and content into
 * this object; a null result raises TrustServiceException. toBytes serializes back with the given
 * encoding.
 */
package com.brineza.middleware.toolkit.trustService.authorization.support.vo;

import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.commons.util.XmlUtilities;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="signatureContent")
@XmlAccessorType(XmlAccessType.FIELD)
public class AuthentificationResponse
{
	/**
	 * A byte array is read from and written as base64 text under JAXB's default mapping.
	 */
	@XmlElement
	private byte[] nonce;
	
	@XmlElement
	private AuthRespContent content;	
	
	@XmlRootElement(name="content")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class AuthRespContent {
		@XmlElement
		AuthentificationResult result;

		public AuthentificationResult getResult()
		{
			return result;
		}

		public void setResult(AuthentificationResult result)
		{
			this.result = result;
		}

		@Override
		public String toString()
		{
			return "AuthRespContent [result=" + result + "]";
		}		
	}
	/**
	 * JAXB needs this no-argument constructor to create the instance that transFromXml copies
	 * from.
	 */
	public AuthentificationResponse(){}
	
	public byte[] getNonce()
	{
		return nonce;
	}

	public void setNonce(byte[] nonce)
	{
		this.nonce = nonce;
	}

	public AuthRespContent getContent()
	{
		return content;
	}

	public void setContent(AuthRespContent content)
	{
		this.content = content;
	}

	/**
	 * Decodes as UTF-8; any failure, parse errors included, is rewrapped with a construction-error
	 * message and the original as cause.
	 */
	public AuthentificationResponse(byte[] xml) throws TrustServiceException
	{	
		try
		{
			String xmlStr = new String(xml, "UTF-8");
			this.transFromXml(xmlStr);
		} catch (Exception e)
		{
			throw new TrustServiceException(
					"\u6784\u5efa\u6388\u6743\u9a8c\u8bc1\u7ed3\u679c\u51fa\u9519\uff01", e);
		}
	}
	
	public AuthentificationResponse(byte[] xml, String encoding) 
	{
		try
		{
			String xmlStr = new String(xml, encoding);
			this.transFromXml(xmlStr);
		} catch (Exception e)
		{
			throw new TrustServiceException(
					"\u6784\u5efa\u6388\u6743\u9a8c\u8bc1\u7ed3\u679c\u51fa\u9519\uff01", e);
		}
	}
	public AuthentificationResponse(String xml) throws TrustServiceException
	{
		try
		{
			this.transFromXml(xml);
		} catch (TrustServiceException e)
		{
			throw e;
		}
	}
	
	/**
	 * Only the charset conversion step is wrapped in TrustServiceException here.
	 */
	public byte[] toBytes(String encoding)
	{				
		String xmlStr = XmlUtilities.serialize(this, encoding);
		try{
			return xmlStr.getBytes(encoding);
		}catch(Exception e){
			throw new TrustServiceException("\u5e8f\u5217\u5316\u51fa\u9519\uff01", e);
		}
	}
	
	private void transFromXml(String xml) throws TrustServiceException 
	{		
		AuthentificationResponse trResponse = XmlUtilities.deserialize(AuthentificationResponse.class, xml);
		// Checking before assignment means a failed parse never overwrites nonce or content.
		if(trResponse == null)
		{
			throw new TrustServiceException("\u6570\u636e\u683c\u5f0f\u4e0d\u6b63\u786e\u6216\u6570\u636e\u4e3a\u7a7a");
		}
		nonce = trResponse.getNonce();
		content = trResponse.getContent();
	}

	@Override
	public String toString()
	{
		return "AuthentificationResponse [nonce=" + Arrays.toString(nonce)
				+ ", content=" + content + "]";
	}
}
