/*
 * Pairs each user property OID (code) with the user view field name (text). OidDetail.parseOid
 * checks this enum before every other one, so its text wins for any OID that appears in more than
 * one enum, including orgNo, showOrder and the certificate entries. The text, not the constant
 * name, is what gets bound to a field, so CERTMANUFACTURENAME binds to "certManufacturerName". The
 * entries also cover account and password values, which the views carry as plain strings.
 */
package com.brineza.middleware.toolkit.trustService.resource.support.enums;

/**
 * @Description: 用户资源属性：code为属性OID，text为用户视图对象(RmsUserView)中对应的字段名
 */
public enum UserPropertyEnum {

	/** 所属组织机构编号 */
	ORGNO("1.2.156.10197.6.1.2.301.2.107", "orgNo"),
	/** 目标组织机构编号 */
	TARGETORGNO("1.2.156.10197.6.1.2.301.2.108", "targetOrgNo"),
	/** 电话号码 */
	TELEPHONENUMBER("1.2.156.10197.6.1.2.301.2.6", "telephoneNumber"),
	/** 签名证书 */
	SIGNCERT("1.2.156.10197.6.1.2.301.2.10", "signCert"),
	/** 签名证书序列号 */
	SIGNSERIALNUMBER("1.2.156.10197.6.1.2.301.2.11", "signSerialNumber"),
	/** 加密证书 */
	ENCCERT("1.2.156.10197.6.1.2.301.2.12", "encCert"),
	/** 加密证书序列号 */
	ENCSERIALNUMBER("1.2.156.10197.6.1.2.301.2.13", "encSerialNumber"),
	/** IP地址 */
	IPADDRESS("1.2.156.10197.6.1.2.301.2.20", "ipAddress"),
	/** 展示顺序 */
	SHOWORDER("1.2.156.10197.6.1.2.301.2.81", "showOrder"),
	/** 地址 */
	ADDRESS("1.2.156.10197.6.1.2.301.2.7", "address"),
	/** 负责人 */
	FUNCTIONARY("1.2.156.10197.6.1.2.301.2.101", "functionary"),
	/** 联系人 */
	CONTACT("1.2.156.10197.6.1.2.301.2.102", "contact"),
	/** 信任号 */
	TRUSTNO("1.2.156.10197.6.1.2.301.2.14", "trustNo"),
	/** 账号 */
	ACCOUNT("1.2.156.10197.6.1.2.301.2.1", "account"),
	/** 密码 */
	PASSWORD("1.2.156.10197.6.1.2.301.2.2", "password"),
	/** 性别 */
	GENDER("1.2.156.10197.6.1.2.301.2.4", "gender"),
	/** 民族 */
	NATIONALITY("1.2.156.10197.6.1.2.301.2.3", "nationality"),
	/** 出生日期 */
	BIRTHDAY("1.2.156.10197.6.1.2.301.2.5", "birthday"),
	/** 籍贯 */
	HOMEPLACE("1.2.156.10197.6.1.2.301.2.8", "homePlace"),
	/** 证书厂商编号 */
	CERTMANUFACTURERNO("1.2.156.10197.6.1.2.301.2.15", "certManufacturerNo"),
	/** 证书厂商名称 */
	CERTMANUFACTURENAME("1.2.156.10197.6.1.2.301.2.16", "certManufacturerName"),
	/** 电子邮件 */
	EMAIL("1.2.156.10197.6.1.2.301.2.9", "email"),
	/** 密级 */
	SECURITYLEVEL("1.2.156.10197.6.1.2.301.2.124", "securityLevel"),
	/** 岗位编号 */
	POSTNO("1.2.156.10197.6.1.2.301.2.17", "postNo"),
	/** 岗位级别编号 */
	POSTLEVELNO("1.2.156.10197.6.1.2.301.2.18", "postLevelNo");

	/**
	 * OID of the attribute; several values here are repeated in the network and organization
	 * enums.
	 */
	private String code;
	/**
	 * Field name matched against the view; renaming a view field without updating this text breaks
	 * that binding.
	 */
	private String text;

	/**
	 * Private because enum constructors may only be invoked by the constant declarations above.
	 */
	private UserPropertyEnum(String code, String text) {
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
