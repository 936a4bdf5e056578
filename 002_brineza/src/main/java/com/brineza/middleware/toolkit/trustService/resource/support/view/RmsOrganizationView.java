/*
 * Maps a generic Resource of oid/value properties onto a typed organization view and back. The
 * Resource constructor matches each property oid, ignoring case, against the
 * OrganizationPropertyEnum codes and writes the value by reflection into the field named by the
 * enum's text. Unmatched oids go into the inherited extInfo map. getResource emits each non-null
 * field as a property in a fixed order followed by the extInfo entries, and support checks the
 * resource type before conversion.
 */
package com.brineza.middleware.toolkit.trustService.resource.support.view;

import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.resource.support.enums.OrganizationPropertyEnum;
import com.brineza.middleware.toolkit.trustService.resource.support.enums.ResourceTypeEnum;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.Resource;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.ResourceProperty;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RmsOrganizationView extends RmsBaseView {

	private String no;
	/**
	 * Read from and written to the resource's second type, not carried as a property.
	 */
	private String type;
	private String name;
	private String parentNo;
	private String level;
	private String showOrder;
	private String functionary;
	private String contact;
	private String telephoneNumber;

	public RmsOrganizationView() {
	}

	/**
	 * Needs a non-null resource, a non-null property list and non-null oids. No code gets list
	 * treatment here: every matched code is assigned, so a repeated code keeps only its last
	 * value.
	 */
	public RmsOrganizationView(Resource resource) {
		this.rmsId = resource.getRmsId();
		this.status = resource.getStatus();
		this.no = resource.getNo();
		this.type = resource.getSecondType();
		this.name = resource.getName();
		List<ResourceProperty> properties = resource.getProperties();
		for (ResourceProperty property : properties) {
			String oid = property.getOid();
			boolean isExtPropert = true;
			for (OrganizationPropertyEnum propertyEnum : OrganizationPropertyEnum.values()) {
				// Matches ignoring case; the first matching enum constant wins and the loop stops.
				if (oid.equalsIgnoreCase(propertyEnum.getCode())) {
					try {
						// Each enum text must equal the name of a String field declared in this
						// class. Otherwise the failure is printed and rethrown as
						// TrustServiceException, which aborts construction.
						Field field = RmsOrganizationView.class.getDeclaredField(propertyEnum.getText());
						field.set(this, property.getValue());
						isExtPropert = false;
						break;
					} catch (Exception e) {
						e.printStackTrace();
						throw new TrustServiceException("构建组织机构视图对象[" + propertyEnum.getText() + "]属性出错:", e);
					}
				}
			}
			if (isExtPropert) {
				// Unknown oids keep their original case; a repeated one keeps only its last value.
				this.extInfo.put(property.getOid(), property.getValue());
			}
		}
	}

	/**
	 * Version is fixed at "0" and null fields are skipped. Known properties come out as parentNo,
	 * level, showOrder, functionary, contact and telephoneNumber, regardless of input order.
	 */
	public Resource getResource() {
		Resource resource = new Resource();
		resource.setResourceType(ResourceTypeEnum.Organization.name());
		resource.setVersion("0");
		resource.setStatus(this.status);
		resource.setRmsId(this.rmsId);
		resource.setNo(this.no);
		resource.setSecondType(this.type);
		resource.setName(this.name);
		List<ResourceProperty> properties = new ArrayList<ResourceProperty>();
		if (this.parentNo != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(OrganizationPropertyEnum.PARENTNO.getCode());
			property.setValue(this.parentNo);
			properties.add(property);
		}
		if (this.level != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(OrganizationPropertyEnum.LEVEL.getCode());
			property.setValue(this.level);
			properties.add(property);
		}
		if (this.showOrder != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(OrganizationPropertyEnum.SHOWORDER.getCode());
			property.setValue(this.showOrder);
			properties.add(property);
		}
		if (this.functionary != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(OrganizationPropertyEnum.FUNCTIONARY.getCode());
			property.setValue(this.functionary);
			properties.add(property);
		}
		if (this.contact != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(OrganizationPropertyEnum.CONTACT.getCode());
			property.setValue(this.contact);
			properties.add(property);
		}
		if (this.telephoneNumber != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(OrganizationPropertyEnum.TELEPHONENUMBER.getCode());
			property.setValue(this.telephoneNumber);
			properties.add(property);
		}
		// Extension entries are appended last with their stored oids; a null or empty map adds
		// nothing.
		if (this.extInfo == null || this.extInfo.isEmpty()) {
		} else {
			Set<Map.Entry<String, String>> entrys = this.extInfo.entrySet();
			for (Map.Entry<String, String> entry : entrys) {
				ResourceProperty property = new ResourceProperty();
				property.setOid(entry.getKey());
				property.setValue(entry.getValue());
				properties.add(property);
			}
		}
		resource.setProperties(properties);
		return resource;
	}

	/**
	 * Null-safe check that the resource type names the Organization enum constant, ignoring case.
	 */
	public static boolean support(Resource resource) {
		if (resource == null) {
			return false;
		}
		String resourceType = resource.getResourceType();
		if (!ResourceTypeEnum.Organization.name().equalsIgnoreCase(resourceType)) {
			return false;
		}
		return true;
	}

	public String getNo() {
		return no;
	}

	public void setNo(String no) {
		this.no = no;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParentNo() {
		return parentNo;
	}

	public void setParentNo(String parentNo) {
		this.parentNo = parentNo;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getShowOrder() {
		return showOrder;
	}

	public void setShowOrder(String showOrder) {
		this.showOrder = showOrder;
	}

	public String getFunctionary() {
		return functionary;
	}

	public void setFunctionary(String functionary) {
		this.functionary = functionary;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getTelephoneNumber() {
		return telephoneNumber;
	}

	public void setTelephoneNumber(String telephoneNumber) {
		this.telephoneNumber = telephoneNumber;
	}

	/**
	 * Calls extInfo.toString() directly, so extInfo must be non-null when this runs.
	 */
	@Override
	public String toString() {
		return "RmsOrganizationView [rmsId=" + rmsId + ", no= " + no + ", type= " + type + ", name=" + name
				+ ", parentNo=" + parentNo + ", level=" + level + ", showOrder=" + showOrder + ", functionary="
				+ functionary + ", contact=" + contact + ", telephoneNumber=" + telephoneNumber + ", status=" + status
				+ ", extInfo=" + extInfo.toString() + "]";
	}

}
