/*
 * Pairs each organization property OID (code) with the organization view field name (text). Only
 * parentNo and level are unique to this enum; functionary, contact, telephoneNumber and showOrder
 * reuse UserPropertyEnum codes with the same text, and OidDetail resolves those through the user
 * enum first.
 */
package com.brineza.middleware.toolkit.trustService.resource.support.enums;

/**
 * @Description: 组织机构资源属性：code为属性OID，text为组织机构视图对象(RmsOrganizationView)中对应的字段名
 */
public enum OrganizationPropertyEnum {

	/** 上级组织机构编号 */
	PARENTNO("1.2.156.10197.6.1.2.301.2.106", "parentNo"),
	/** 级别 */
	LEVEL("1.2.156.10197.6.1.2.301.2.112", "level"),
	/** 展示顺序 */
	SHOWORDER("1.2.156.10197.6.1.2.301.2.81", "showOrder"),
	/** 负责人 */
	FUNCTIONARY("1.2.156.10197.6.1.2.301.2.101", "functionary"),
	/** 联系人 */
	CONTACT("1.2.156.10197.6.1.2.301.2.102", "contact"),
	/** 电话号码 */
	TELEPHONENUMBER("1.2.156.10197.6.1.2.301.2.6", "telephoneNumber");

	/**
	 * OID of the attribute; must stay equal to the one used in incoming property elements.
	 */
	private String code;
	/**
	 * Field name the OID maps to; OidDetail returns it verbatim.
	 */
	private String text;

	private OrganizationPropertyEnum(String code, String text) {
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
