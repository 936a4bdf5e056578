/*
 * Models a permission decision reply whose root is signatureContent: a nonce plus a content
 * wrapper listing policy elements, each parsed into the nested Policy class. Both classes follow
 * one pattern: constructors turn bytes into a string with a charset and pass it to transFromXml,
 * which deserializes a fresh instance with XmlUtilities and copies its fields into this one,
 * throwing TrustServiceException when the result is null or parsing fails. Policy holds status,
 * pmsId, subjectId, a list of object IDs, three time fields kept as text, extend and authType, and
 * toBytes serializes it with a chosen encoding.
 */
package com.brineza.middleware.toolkit.trustService.authorization.support.vo;

import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.commons.util.XmlUtilities;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 判定结果类(权限判定返回值)
 */

@XmlRootElement(name = "signatureContent")
@XmlAccessorType(XmlAccessType.FIELD)
public class Permission
{
    /**
     * 授权策略
     */
	@XmlRootElement(name = "policy")
	@XmlAccessorType(XmlAccessType.FIELD)
    public static  class Policy
    {

        /**
         * JAXB needs this constructor, both for the root Policy in transFromXml and for each
         * policy element inside Permission and AuthentificationResult.
         */
        public Policy()
        {
        }
        /**
         * 构造方法(byte传递参数)
         * @param xml
         * byte数组
         */
        public Policy(byte[] xml) 
        {	
        	// Charset errors become TrustServiceException without a cause; parse errors arrive
        	// from transFromXml already wrapped.
        	try
        	{
				String xmlStr = new String(xml, "UTF-8");
				this.transFromXml(xmlStr);
			} catch (UnsupportedEncodingException e)
			{
				throw new TrustServiceException(
						"\u6570\u636e\u683c\u5f0f\u7f16\u7801\u9519\u8bef-UTF-8");
			}
        }
        
        /**
         * 构造方法(byte传递参数,字符串编码格式)
         * @param xml
         * byte数组
         * @param encoding
         * 字符串编码格式
         */
        public Policy(byte[] xml, String encoding)
        {        	
        	try
            {
                // An unknown encoding name fails here, before any parsing, and that name is
                // appended to the error message.
                String xmlStr = new String(xml, encoding);
                this.transFromXml(xmlStr);
            } catch (UnsupportedEncodingException e)
            {
                throw new TrustServiceException(
                        "\u6570\u636e\u683c\u5f0f\u7f16\u7801\u9519\u8bef-" + encoding);
            }
        }
        
        /**
         * 构造方法(字符串传递参数)
         * @param xml
         * 字符串
         */
        public Policy(String xml)
        {
            // There is no charset step here, so only parse errors can occur.
            this.transFromXml(xml);
        }
        
        /**
         * 序列化为byte数组
         * @param encoding
         * 字符串编码格式
         * @return
         */
        public byte[] toBytes(String encoding)
        {
            String xmlStr = XmlUtilities.serialize(this, encoding);
            try
            {
                return xmlStr.getBytes(encoding);
            } catch (UnsupportedEncodingException e)
            {
                throw new TrustServiceException(
                        "\u6570\u636e\u683c\u5f0f\u7f16\u7801\u9519\u8bef-" + encoding);
            }
        }

        /**
         * 解析xml字符串（Policy）
         * @param xml
         */
        public void transFromXml(String xml)
        {
            try
            {
                // Parses into a new Policy and copies it field by field, so any field added to
                // Policy must also be copied here or parsing will drop it.
                Policy policy = XmlUtilities.deserialize(Policy.class, xml);
                // Copying only after a non-null result leaves this instance's fields unchanged
                // when parsing yields nothing.
                if(policy != null){
                	this.authTime = policy.getAuthTime();
                    this.extend = policy.getExtend();
                    this.notAfter = policy.getNotAfter();
                    this.notBefore = policy.getNotBefore();
                    this.objectIds = policy.getObjectIds();
                    this.pmsId = policy.getPmsId();
                    this.status = policy.getStatus();
                    this.subjectId = policy.getSubjectId();
                    this.authType=policy.getAuthType();
                }else{
                	// The plain Exception thrown here is caught just below, so callers still
                	// receive TrustServiceException, with this text after the catch block's
                	// prefix.
                	throw new Exception("\u6570\u636e\u683c\u5f0f\u4e0d\u6b63\u786e\u6216\u6570\u636e\u4e3a\u7a7a");
                }
            } catch (Exception ex)
            {
                throw new TrustServiceException(
                        "\u5e8f\u5217\u5316\u8bf7\u6c42\u6570\u636e\u9519\u8bef\uff0c" + ex.getMessage(), ex);
            }
        }

        /**
         * Primitive int, so a missing status element leaves 0.
         */
        @XmlElement
        private int status;

        @XmlElement
        private String pmsId;

        @XmlElement
        private String subjectId;

        /**
         * Every objectId element is gathered into this list in document order, with no wrapper
         * element.
         */
        @XmlElements({
        	@XmlElement(name="objectId")
        })
        private List<String> objectIds;

        /**
         * The time fields keep the text as received; this class does no date parsing.
         */
        @XmlElement
        private String authTime;

        @XmlElement
        private String notBefore;

        @XmlElement
        private String notAfter;

        @XmlElement
        private String extend;
        
        /**
         * Boxed, so a missing authType stays null, unlike status.
         */
        @XmlElement
        private Integer authType;
        
        public int getStatus()
        {
            return status;
        }

        public void setStatus(int status)
        {
            this.status = status;
        }

        public String getPmsId()
        {
            return pmsId;
        }

        public void setPmsId(String pmsId)
        {
            this.pmsId = pmsId;
        }

        public String getSubjectId()
        {
            return subjectId;
        }

        public void setSubjectId(String subjectId)
        {
            this.subjectId = subjectId;
        }

        public List<String> getObjectIds()
        {
            return objectIds;
        }

        public void setObjectIds(List<String> objectIds)
        {
            this.objectIds = objectIds;
        }

        public String getAuthTime()
        {
            return authTime;
        }

        public void setAuthTime(String authTime)
        {
            this.authTime = authTime;
        }

        public String getNotBefore()
        {
            return notBefore;
        }

        public void setNotBefore(String notBefore)
        {
            this.notBefore = notBefore;
        }

        public String getNotAfter()
        {
            return notAfter;
        }

        public void setNotAfter(String notAfter)
        {
            this.notAfter = notAfter;
        }

        public String getExtend()
        {
            return extend;
        }

        public void setExtend(String extend)
        {
            this.extend = extend;
        }

        /**
         * Overload of setStatus that unboxes the Integer into the int field.
         */
        public void setStatus(Integer status)
        {
            this.status = status;
        }

        public Integer getAuthType()
        {
            return authType;
        }

        public void setAuthType(Integer authType)
        {
            this.authType = authType;
        }

        @Override
        public String toString()
        {
            return "Policy [status=" + status + ", pmsId=" + pmsId + ", subjectId="
                    + subjectId + ", objectIds=" + objectIds + ", authTime="
                    + authTime + ", authType="+authType + ", notBefore=" + notBefore + ", notAfter="
                    + notAfter + ", extend=" + extend + ", subjectResourceType="
                    + "]";
        }
    }


    public Permission()
    {
    }
    
    /**
     * Decodes the bytes as UTF-8 before parsing; the charset failure message names UTF-8.
     */
    public Permission(byte[] xml)
    {
    	
    	try
    	{
			String xmlStr = new String(xml, "UTF-8");
			this.transFromXml(xmlStr);
		} catch (UnsupportedEncodingException e)
		{
			throw new TrustServiceException(
					"\u6570\u636e\u683c\u5f0f\u7f16\u7801\u9519\u8bef-UTF-8");
		}
    }
    /**
     * 从XML字符串构建
     * @param xml
     * （判定结果的字符串）
     */
    public Permission(String xml)
    {
        this.transFromXml(xml);
    }

    /**
     * 解析XML字符串
     * @param xml
     * （判定结果的字符串）
     */
    public void transFromXml(String xml)
    {
        try
        {
            // Deserializes into a separate instance and copies both fields, so a failed parse
            // leaves nonce and content as they were.
            Permission permission = XmlUtilities.deserialize(Permission.class, xml);
            if(permission != null){
            	this.nonce = permission.getNonce();
                this.content = permission.getContent();
            }else{
            	// The catch block below catches this exception and wraps it again, so its message
            	// appears after the outer prefix.
            	throw new TrustServiceException("\u6570\u636e\u683c\u5f0f\u4e0d\u6b63\u786e\u6216\u6570\u636e\u4e3a\u7a7a");
            }
        } catch (Exception ex)
        {
            throw new TrustServiceException(
                    "\u5e8f\u5217\u5316\u8bf7\u6c42\u6570\u636e\u9519\u8bef\uff0c" + ex.getMessage(), ex);
        }
    }

    /**
     * Read and written as base64 text under JAXB's default mapping for byte arrays.
     */
    @XmlElement
    private byte[] nonce;

    /**
     * All policies sit inside one content wrapper, one policy element each; a new instance starts
     * with an empty list rather than null.
     */
    @XmlElementWrapper(name="content")
    @XmlElement(name="policy")
    private List<Policy> content = new ArrayList<Policy>();

    public byte[] getNonce()
    {
		return nonce;
	}

	public void setNonce(byte[] nonce)
    {
		this.nonce = nonce;
	}

	public List<Policy> getContent()
    {
        return content;
    }

    public void setContent(List<Policy> content)
    {
        this.content = content;
    }

	@Override
	public String toString()
	{
		return "Permission [nonce=" + Arrays.toString(nonce) + ", content="
				+ content + "]";
	}
}
