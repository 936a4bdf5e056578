package com.brineza.middleware.toolkit.trustService.timestamp.support.vo;

import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.commons.util.XmlUtilities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB binding for a verifyresult element with statusCode and errorString children. Instances come
 * from JAXB through the no-argument constructor, or from XML bytes or a string. Both of those
 * paths parse into a temporary instance and copy its two fields into this one.
 */
@XmlRootElement(name = "verifyresult")
@XmlAccessorType(XmlAccessType.FIELD)
public class TimestampVerifyResult {

	@XmlElement
	private String statusCode;

	@XmlElement
	private String errorString;
	
	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public String getErrorString() {
		return errorString;
	}

	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}

	/**
	 * JAXB needs this no-argument constructor to create instances while unmarshalling.
	 */
	public TimestampVerifyResult(){}
	
	public TimestampVerifyResult(byte[] xml){
		try{
			// The bytes are always decoded as UTF-8, whatever encoding the XML declaration names.
			String xmlStr = new String(xml, "UTF-8");
			transFromXml(xmlStr);
		}catch(Exception e){
			throw new TrustServiceException("创建时间戳验证返回结果对象出错，" + e.getMessage(), e);
		}
	}
	
	public TimestampVerifyResult(String xml){
		try{
			// A failure is wrapped twice: once in transFromXml and once here. The final message
			// therefore carries both prefixes.
			transFromXml(xml);
		}catch(TrustServiceException e){
			throw new TrustServiceException("创建时间戳验证返回结果对象出错，" + e.getMessage(), e);
		}
	}
	
	private void transFromXml(String xml) throws TrustServiceException{
		try{
			// A null result from deserialization counts as a failure, just like a parse exception.
			// Both end up as a TrustServiceException.
			TimestampVerifyResult timestampVerifyResult = XmlUtilities.deserialize(TimestampVerifyResult.class, xml);
			if(timestampVerifyResult != null){
				this.statusCode = timestampVerifyResult.getStatusCode();
				this.errorString = timestampVerifyResult.getErrorString();
			}else{
				throw new Exception("数据格式不正确或数据为空");
			}
		}catch(Exception ex){
			throw new TrustServiceException("序列化请求数据错误，" + ex.getMessage(), ex);
		}
	}

	@Override
	public String toString() {
		return "TimestampVerifyResult [statusCode=" + statusCode + ", errorString=" + errorString + "]";
	}
}
