/*
 * Holds a signed payload as a nonce plus a Content wrapper and converts it to and from XML through
 * XmlUtilities under the root element signatureContent. Each parsing constructor turns its input
 * into a string and hands it to transFromXml, which deserializes a temporary instance and copies
 * its two fields into this one. Content carries a Resources, a TrustServiceResponse under element
 * result, or an AuthenticationServiceRequest under element request, and each one-argument Content
 * constructor fills exactly one of them. toBytes performs the reverse trip, using one encoding
 * name for both steps.
 */
package com.brineza.middleware.toolkit.trustService.commons.data;

import com.brineza.middleware.toolkit.trustService.authorization.support.vo.AuthenticationServiceRequest;
import com.brineza.middleware.toolkit.trustService.commons.constant.Constants;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.commons.util.XmlUtilities;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.Resources;

import java.io.UnsupportedEncodingException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** 
 * @Desc 签名内容
 */
@XmlRootElement(name = "signatureContent")
@XmlAccessorType(XmlAccessType.FIELD)
public class SignatureContent {

	@XmlElement
	private byte[] nonce = new byte[0];
	
	@XmlElement
	private Content content;
	public byte[] getNonce() {
		return nonce;
	}
	public void setNonce(byte[] nonce) {
		this.nonce = nonce;
	}
	public Content getContent() {
		return content;
	}
	public void setContent(Content content) {
		this.content = content;
	}
	
	public SignatureContent() {
		
	}
	public SignatureContent(String xml) {

		try {
			transFromXml(xml);
		} catch (TrustServiceException e) {
			// Rewraps with only the message, so the text reads 解析签名内容出错：反序列化内容数据错误, <cause>,
			// 数据内容为:<xml>, and the earlier exception is not attached as a cause.
			throw new TrustServiceException("解析签名内容出错："+e.getMessage());
		}
	}
	public SignatureContent(byte[] xml) {
		
		try {
			String xmlStr = new String(xml, Constants.DEFAULT_CHARSET);
			transFromXml(xmlStr);
		} catch (UnsupportedEncodingException e) {
			throw new TrustServiceException("不支持UTF-8字符编码");
		} catch (TrustServiceException e) {
			throw new TrustServiceException("解析签名内容出错："+e.getMessage());
		}
	}
	public SignatureContent(byte[] xml,String encoding) {
		
		try {
			String xmlStr = new String(xml, encoding);
			transFromXml(xmlStr);
		} catch (UnsupportedEncodingException e) {
			throw new TrustServiceException("不支持"+encoding+"字符编码");
		} catch (TrustServiceException e) {
			throw new TrustServiceException("解析签名内容出错："+e.getMessage());
		}
	}
	

	/**
	 * 序列化成byte数组
	 * @param encoding 字符集编码
	 */
	public byte[] toBytes(String encoding) {
		
		// The same encoding name drives both the XML serialization and the string-to-byte
		// conversion below; a name that getBytes rejects becomes a TrustServiceException.
		String xmlStr = XmlUtilities.serialize(this,encoding);
		byte[] bytes = null;
		try {
			bytes = xmlStr.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			throw new TrustServiceException("序列化出错！");
		}
		return bytes;
	}
	/**
	 * 反序列化数据
	 * 
	 * @param xml
	 * @throws TrustServiceException
	 */
	private void transFromXml(String xml) throws TrustServiceException {


		try {

			// Deserializes into a separate instance and then copies fields, because a constructor
			// cannot replace itself; a null result is turned into an exception so it gets the same
			// wrapping as parser errors.
			SignatureContent content = XmlUtilities.deserialize(
					SignatureContent.class, xml);

			if (content == null) {
				throw new Exception("数据格式不正确或数据为空");
			}
			this.nonce = content.getNonce();
			this.content = content.getContent();

		} catch (Exception ex) {
			throw new TrustServiceException("反序列化内容数据错误, "
					+ ex.getMessage() + ", 数据内容为:" + xml, ex);
		}
	}
	@Override
	public String toString() {
		return "SignatureContent [nonce=" + nonce
				+ ", content=" + content + "]";
	}

	@XmlRootElement(name = "content")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Content {
		@XmlElement
        Resources resources;
		@XmlElement(name="result")
		TrustServiceResponse trustServiceResponseresult;
		
		@XmlElement(name="request")
		AuthenticationServiceRequest authenticationServiceRequest;
		
		public Content() {
			
		}
			
		public Content(Resources resources) {
			this.resources = resources;
		}
		
		
		public Content(TrustServiceResponse result) {
			this.trustServiceResponseresult =result;
		}
		
		
		public TrustServiceResponse getResult() {
			return trustServiceResponseresult;
		}
		public void setResult(TrustServiceResponse result) {
			this.trustServiceResponseresult = result;
		}
		public Resources getResources() {
			return resources;
		}
		public void setResources(Resources resources) {
			this.resources = resources;
		}

		public AuthenticationServiceRequest getAuthenticationServiceRequest() {
			return authenticationServiceRequest;
		}

		public void setAuthenticationServiceRequest(AuthenticationServiceRequest authenticationServiceRequest) {
			this.authenticationServiceRequest = authenticationServiceRequest;
		}
		public Content(AuthenticationServiceRequest authenticationServiceRequest){
			this.authenticationServiceRequest = authenticationServiceRequest;
		}

		@Override
		public String toString() {
			return "Content [resources=" + resources
					+ ", trustServiceResponseresult=" + trustServiceResponseresult + "]";
		}
		
	}

}
