/*
 * Pairs each application property OID (code) with the RmsApplicationView field name (text).
 * RmsApplicationView looks fields up reflectively by text, so each text must match a declared
 * field exactly, and OidDetail.parseOid scans these codes last.
 */
package com.brineza.middleware.toolkit.trustService.resource.support.enums;

/**
 * @Description: 应用资源属性：code为属性OID，text为应用视图对象(RmsApplicationView)中对应的字段名
 */
public enum ApplicationPropertyEnum {

	/** 所属组织机构编号 */
	ORGNO("1.2.156.10197.6.1.2.301.2.107", "orgNo"),
	/** IP地址 */
	IPADDRESS("1.2.156.10197.6.1.2.301.2.20", "ipAddress"),
	/** 端口 */
	PORT("1.2.156.10197.6.1.2.301.2.24", "port"),
	/** 展示顺序 */
	SHOWORDER("1.2.156.10197.6.1.2.301.2.81", "showOrder");

	private String code;
	private String text;

	private ApplicationPropertyEnum(String code, String text) {
		this.code = code;
		this.text = text;
	}

	public String getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
