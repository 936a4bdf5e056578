/*
 * Carries a status code and failure reason under the result XML element and converts them to and
 * from XML through XmlUtilities. Byte and string constructors decode their input and call
 * transFromXml, which copies status and failReason from a temporary deserialized instance; the
 * other constructors set the values directly.
 */
package com.brineza.middleware.toolkit.trustService.commons.data;

import com.brineza.middleware.toolkit.trustService.commons.constant.Constants;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.commons.util.XmlUtilities;

import java.io.UnsupportedEncodingException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** 
 * @Desc 信任服务返回结果
 */
@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.FIELD)
public class TrustServiceResponse {
	
	@XmlElement(name = "status")
	private int status;//信任服务返回状态	
	@XmlElement
	private String failReason  ="";//如果信任请求服务返回状态错误，返回失败原因

	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getFailReason() {
		return failReason;
	}
	public void setFailReason(String failReason) {
		this.failReason = failReason;
	}

	/**
	 * 创建方法
	 * @param status 返回状态
	 * @param failReason 失败原因
	 */
	public TrustServiceResponse(int status,String failReason) {
		this.status = status;
		this.failReason = failReason;
	}	
	public TrustServiceResponse(int status) {
		this.status = status;
	}
	public TrustServiceResponse() {
		
	}
	public TrustServiceResponse(String xml) {
		
		try {
			transFromXml(xml);
		} catch (TrustServiceException e) {
			// The string constructor catches only TrustServiceException, while the byte
			// constructors catch every Exception, including an unsupported charset; all of them
			// wrap under 构建信任服务返回结果出错！ with the cause kept.
			throw new TrustServiceException("构建信任服务返回结果出错！",e);
		}	
		
	}
	public TrustServiceResponse(byte[] xml) {
		try {
			String xmlStr = new String(xml, Constants.DEFAULT_CHARSET);
			transFromXml(xmlStr);
		} catch (Exception e) {
			throw new TrustServiceException("构建信任服务返回结果出错！",e);
		} 
	}
	public TrustServiceResponse(byte[] xml,String encoding) {
		
		try {
			String xmlStr = new String(xml,encoding);
			transFromXml(xmlStr);
		} catch (Exception e) {
			throw new TrustServiceException("构建信任服务返回结果出错！",e);
		}
		
	}		
	/**
	 * 序列化成byte数组
	 * @param encoding 字符集编码
	 */
	public byte[] toBytes(String encoding) {
		
		// Serializes the current status and failReason; the same encoding name is then used to
		// turn the string into bytes.
		String xmlStr = XmlUtilities.serialize(this,encoding);
		byte[] bytes = null;
		try {
			bytes = xmlStr.getBytes(encoding);

		} catch (UnsupportedEncodingException e) {
			throw new TrustServiceException("序列化出错！",e);
		}
		return bytes;

	}	
	/**
	 * 反序列化数据
	 * @param xml
	 * @throws TrustServiceException
	 */
	public void transFromXml(String xml) throws TrustServiceException {

		try {
			TrustServiceResponse tsr = XmlUtilities.deserialize(TrustServiceResponse.class, xml);
			if (tsr==null) {
				throw new Exception("数据格式不正确或数据为空");
			}
			// Fields are read directly from the temporary instance, and only after the null check,
			// so a failed parse leaves this instance unchanged.
			this.status = tsr.status;
			this.failReason = tsr.failReason;

		} catch (Exception ex) {
			throw new TrustServiceException("序列化响应数据错误，" + ex.getMessage() + ", 数据内容为:" + xml,ex);
		}		
	}		
	 
	@Override
	public String toString() {
		return "TrustServiceResponse [status=" + status + ", failReason="	+ failReason + "]";
	}


}
