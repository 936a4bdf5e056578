/*
 * Plain holder for one LDAP entry: its name, its name in the namespace, a type string and a map of
 * attributes, each held in the nested Attribute class with its name, value class name and value as
 * an Object. No field is set at construction, so every getter returns null until its setter runs.
 */
package com.brineza.middleware.toolkit.trustService.resource.ldap;

import java.util.Map;

/**
 * LDAP 查询结果：一个条目及其属性(每个属性只取第一个值)
 * 
 */
public class LDAPResult {

	private String name;
	private String nameInNamespace;
	/** 资源类型：ResourceTypeEnum的名称 */
	private String type;
	private Map<String, Attribute> attributes;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNameInNamespace() {
		return nameInNamespace;
	}

	public void setNameInNamespace(String nameInNamespace) {
		this.nameInNamespace = nameInNamespace;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Map<String, Attribute> getAttributes() {
		return attributes;
	}

	/**
	 * The map is stored as given, not copied, so later changes by the caller show in this result.
	 */
	public void setAttributes(Map<String, Attribute> attributes) {
		this.attributes = attributes;
	}

	/**
	 * Lists the attributes map, which prints each Attribute through its own toString.
	 */
	@Override
	public String toString() {
		return "LDAPResult [name=" + name + ", nameInNamespace=" + nameInNamespace + ", type=" + type
				+ ", attributes=" + attributes + "]";
	}

	public static class Attribute {

		private String attributeName;
		/** 属性值的类名 */
		private String attributeType;
		private Object attributeValue;

		public String getAttributeName() {
			return attributeName;
		}

		public void setAttributeName(String attributeName) {
			this.attributeName = attributeName;
		}

		public String getAttributeType() {
			return attributeType;
		}

		public void setAttributeType(String attributeType) {
			this.attributeType = attributeType;
		}

		public Object getAttributeValue() {
			return attributeValue;
		}

		public void setAttributeValue(Object attributeValue) {
			this.attributeValue = attributeValue;
		}

		@Override
		public String toString() {
			return "Attribute [attributeName=" + attributeName + ", attributeType=" + attributeType
					+ ", attributeValue=" + attributeValue + "]";
		}
	}
}
