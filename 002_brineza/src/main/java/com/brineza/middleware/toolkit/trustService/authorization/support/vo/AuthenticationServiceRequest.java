/*
 * Holds the application, subject and object IDs of an authentication request and maps them through
 * JAXB to a request element with a version attribute that defaults to 1.0, plus subjectId,
 * objectId and pepId child elements. toBytes and toString both serialize through XmlUtilities;
 * toBytes applies the given charset and returns null after printing the stack trace if that
 * charset is unsupported.
 */
package com.brineza.middleware.toolkit.trustService.authorization.support.vo;

import com.brineza.middleware.toolkit.trustService.commons.util.XmlUtilities;

import java.io.UnsupportedEncodingException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="request")
@XmlAccessorType(XmlAccessType.FIELD)
public class AuthenticationServiceRequest
{
    public String getVersion()
    {
		return version;
	}

	public void setVersion(String version)
    {
		this.version = version;
	}

    public String getSubjectId()
    {
		return subjectId;
	}

	public void setSubjectId(String subjectId)
    {
		this.subjectId = subjectId;
	}

	public String getObjectId()
    {
		return objectId;
	}

	public void setObjectId(String objectId)
    {
		this.objectId = objectId;
	}

	public String getApplicationId()
    {
		return applicationId;
	}

	/**
	 * Serialized under the element name pepId, not applicationId.
	 */
	public void setApplicationId(String applicationId)
    {
		this.applicationId = applicationId;
	}

	/**
	 * Field access means JAXB reads these fields directly, so the getters and setters above play
	 * no part in the XML.
	 */
	@XmlAttribute
	private String version = "1.0";
    
	//subjectId
    @XmlElement
	private String subjectId;

	//objectId
    @XmlElement
	private String objectId;

	//applicationId
    @XmlElement(name="pepId")
	private String applicationId;

    public byte[] toBytes(String encoding)
    {
        try
        {
            return XmlUtilities.serialize(this).getBytes(encoding);
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString()
    {
        return XmlUtilities.serialize(this);
    }
    
    public void requestNew(){
    	AuthenticationServiceRequest authenticationServiceRequest = new AuthenticationServiceRequest();
    	authenticationServiceRequest.setApplicationId("");
    	authenticationServiceRequest.setObjectId("");
    	authenticationServiceRequest.setSubjectId("");
    }
}
