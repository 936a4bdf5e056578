/*
 * Pairs each network property OID (code) with a field name (text) on the network view.
 * OidDetail.parseOid scans this enum third, after the user and organization enums, so an OID
 * listed there as well is answered from those first. For the shared codes here (orgNo,
 * targetOrgNo, the certificate and serial entries, ipAddress, showOrder) the texts agree, so the
 * answer is the same. PORT is also listed in ApplicationPropertyEnum and resolves here before that
 * enum is reached.
 */
package com.brineza.middleware.toolkit.trustService.resource.support.enums;

/**
 * @Description: 网络资源资源属性：code为属性OID，text为网络资源视图对象(RmsNetworkView)中对应的字段名
 */
public enum NetworkPropertyEnum {

	/** 协议 */
	PROTOCOL("1.2.156.10197.6.1.2.301.2.21", "protocol"),
	/** 目标组织机构编号 */
	TARGETORGNO("1.2.156.10197.6.1.2.301.2.108", "targetOrgNo"),
	/** 所属组织机构编号 */
	ORGNO("1.2.156.10197.6.1.2.301.2.107", "orgNo"),
	/** 所属单位编号 */
	INSTITUTIONNO("1.2.156.10197.6.1.2.301.2.109", "institutionNo"),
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
	/** 起始IP */
	IPSTART("1.2.156.10197.6.1.2.301.2.22", "ipStart"),
	/** 结束IP */
	IPEND("1.2.156.10197.6.1.2.301.2.23", "ipEnd"),
	/** 端口 */
	PORT("1.2.156.10197.6.1.2.301.2.24", "port"),
	/** 认证方式 */
	AUTHMODE("1.2.156.10197.6.1.2.301.2.25", "authMode"),
	/** 起始端口 */
	PORTSTART("1.2.156.10197.6.1.2.301.2.26", "portStart"),
	/** 结束端口 */
	PORTEND("1.2.156.10197.6.1.2.301.2.27", "portEnd"),
	/** 子网掩码 */
	IPMASK("1.2.156.10197.6.1.2.301.2.28", "ipMask"),
	/** 体系结构 */
	ARCHITECTURE("1.2.156.10197.6.1.2.301.2.29", "architecture");

	/**
	 * Attribute OID, compared exactly (case-sensitive) by OidDetail and case-insensitively by
	 * views that match incoming properties.
	 */
	private String code;
	/**
	 * Field name used as the explanation string; it also has to equal the view field it is bound
	 * to.
	 */
	private String text;

	private NetworkPropertyEnum(String code, String text) {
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
