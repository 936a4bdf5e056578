/*
 * Turns an attribute OID into the field name that the resource enums assign to it, falling back to
 * a fixed "unknown attribute" text. It reads the four property enums and holds only the resulting
 * string.
 */
package com.brineza.middleware.toolkit.trustService.resource.support.enums;

/**
 * @Description: 资源属性OID的说明：已知OID为资源视图中对应的字段名，其他为“未知属性”
 */
public class OidDetail {

	/**
	 * Holds the matched enum text (a view field name such as "port"), not a human-readable
	 * description.
	 */
	private String explain;

	private OidDetail(String explain) {
		this.explain = explain;
	}

	/**
	 * Scans the user, organization, network and application enums in that order and returns on the
	 * first exact, case-sensitive code match. A null oid never matches, because
	 * getCode().equals(null) is false, so it falls through to the unknown text. Example:
	 * "1.2.156.10197.6.1.2.301.2.24" is absent from the user and organization enums, so the
	 * network PORT entry answers "port". Each call creates a new instance.
	 */
	public static OidDetail parseOid(String oid) {
		for (UserPropertyEnum propertyEnum : UserPropertyEnum.values()) {
			if (propertyEnum.getCode().equals(oid)) {
				return new OidDetail(propertyEnum.getText());
			}
		}
		for (OrganizationPropertyEnum propertyEnum : OrganizationPropertyEnum.values()) {
			if (propertyEnum.getCode().equals(oid)) {
				return new OidDetail(propertyEnum.getText());
			}
		}
		for (NetworkPropertyEnum propertyEnum : NetworkPropertyEnum.values()) {
			if (propertyEnum.getCode().equals(oid)) {
				return new OidDetail(propertyEnum.getText());
			}
		}
		for (ApplicationPropertyEnum propertyEnum : ApplicationPropertyEnum.values()) {
			if (propertyEnum.getCode().equals(oid)) {
				return new OidDetail(propertyEnum.getText());
			}
		}
		return new OidDetail("未知属性");
	}

	public String getExplain() {
		return explain;
	}
}
