/*
 * Carries one authorization check outcome inside the reply's content element: an integer status, a
 * failure reason that starts as an empty string, and a list of Permission.Policy entries read from
 * repeated policy elements, all mapped by JAXB through the fields.
 */
package com.brineza.middleware.toolkit.trustService.authorization.support.vo;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 授权验证结果
 */
@XmlRootElement(name="result")
@XmlAccessorType(XmlAccessType.FIELD)
public class AuthentificationResult
{
	// 授权验证状态
	@XmlElement (name="status")
	private int status;

	// 授权验证状态失败原因
	@XmlElement
	private String failReason = "";

	// 权限
	@XmlElements({
		// Each policy element is added to this list in document order; the field has no
		// initializer.
		@XmlElement(name="policy")
	})
	List<Permission.Policy> policies;
	
	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public String getFailReason()
	{
		return failReason;
	}

	public void setFailReason(String failReason)
	{
		this.failReason = failReason;
	}

	public List<Permission.Policy> getPolicies()
	{
		return policies;
	}

	public void setPolicies(List<Permission.Policy> policies)
	{
		this.policies = policies;
	}

	@Override
	public String toString()
	{
		return "AuthentificationResult [status=" + status + ", failReason="
				+ failReason + ", policy=" + policies + "]";
	}
}
