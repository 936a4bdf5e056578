/*
 * Converts between the generic Resource message and a flat application object, in both directions.
 * The Resource constructor copies the top-level fields and binds each known property OID to a
 * field through reflection, using ApplicationPropertyEnum text as the field name. Unknown OIDs are
 * kept in the inherited extInfo map. getResource reverses this by writing non-null enum-backed
 * fields first and then every extInfo entry. support() is the check to run before choosing this
 * view for a Resource.
 */
package com.brineza.middleware.toolkit.trustService.resource.support.view;

import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.resource.support.enums.ApplicationPropertyEnum;
import com.brineza.middleware.toolkit.trustService.resource.support.enums.ResourceTypeEnum;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.Resource;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.ResourceProperty;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RmsApplicationView extends RmsBaseView {

	/**
	 * Resource number, copied to and from Resource.no.
	 */
	private String no;
	/**
	 * Holds the Resource's secondType, not its resourceType, which is always Application here.
	 */
	private String type;
	private String name;
	/**
	 * Each of the four fields below is filled reflectively by the name given in
	 * ApplicationPropertyEnum text, so renaming one requires changing the enum as well.
	 */
	private String orgNo;
	private String ipAddress;
	private String port;
	private String showOrder;

	/**
	 * No-argument constructor for callers that fill the fields through setters before calling
	 * getResource.
	 */
	public RmsApplicationView() {
	}

	/**
	 * For every property, the OID is compared case-insensitively with each enum code. On a match,
	 * the field named by the enum text gets the value. Reflection can write the private field
	 * without setAccessible because the caller is the declaring class itself. When an OID appears
	 * twice, the later value overwrites the earlier one. Example: oid
	 * "1.2.156.10197.6.1.2.301.2.24" with value "8080" sets port to "8080". An OID matching no
	 * code is stored in extInfo under its original spelling. Reflection failures are wrapped in
	 * TrustServiceException naming the field.
	 */
	public RmsApplicationView(Resource resource) {
		this.rmsId = resource.getRmsId();
		this.status = resource.getStatus();
		this.no = resource.getNo();
		this.type = resource.getSecondType();
		this.name = resource.getName();
		List<ResourceProperty> properties = resource.getProperties();
		for (ResourceProperty property : properties) {
			String oid = property.getOid();
			boolean isExtPropert = true;
			for (ApplicationPropertyEnum propertyEnum : ApplicationPropertyEnum.values()) {
				if (oid.equalsIgnoreCase(propertyEnum.getCode())) {
					try {
						// Lookup uses this class's own declared fields, so the inherited rmsId,
						// status and extInfo can never be targeted this way.
						Field field = RmsApplicationView.class.getDeclaredField(propertyEnum.getText());
						field.set(this, property.getValue());
						// Cleared only after a successful set, so a matched OID is never also
						// copied into extInfo.
						isExtPropert = false;
						break;
					} catch (Exception e) {
						throw new TrustServiceException("构建应用视图对象[" + propertyEnum.getText() + "]属性出错:", e);
					}
				}
			}
			// Properties that no enum code claimed are kept so that getResource can send them back
			// unchanged.
			if (isExtPropert) {
				this.extInfo.put(property.getOid(), property.getValue());
			}
		}
	}

	/**
	 * Builds a new Resource with type "Application" and version "0" whatever was received.
	 * Enum-backed properties come first, in enum order (orgNo, ipAddress, port, showOrder), and
	 * null fields are skipped. extInfo entries follow in HashMap order, which is unspecified. A
	 * Resource passed through the constructor and back keeps its properties but not its original
	 * version or property order.
	 */
	public Resource getResource() {
		Resource resource = new Resource();
		resource.setResourceType(ResourceTypeEnum.Application.name());
		resource.setVersion("0");
		resource.setStatus(this.status);
		resource.setRmsId(this.rmsId);
		resource.setNo(this.no);
		resource.setSecondType(this.type);
		resource.setName(this.name);
		List<ResourceProperty> properties = new ArrayList<ResourceProperty>();
		for (ApplicationPropertyEnum propertyEnum : ApplicationPropertyEnum.values()) {
			try {
				// All enum-backed fields are Strings, which the cast below relies on.
				Object value = RmsApplicationView.class.getDeclaredField(propertyEnum.getText()).get(this);
				if (value != null) {
					ResourceProperty property = new ResourceProperty();
					property.setOid(propertyEnum.getCode());
					property.setValue((String) value);
					properties.add(property);
				}
			} catch (Exception e) {
				throw new TrustServiceException("获取应用视图对象[" + propertyEnum.getText() + "]属性出错:", e);
			}
		}
		// Guards against extInfo having been replaced with null through setExtInfo.
		if (this.extInfo != null) {
			for (Map.Entry<String, String> entry : this.extInfo.entrySet()) {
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
	 * Returns false for null. Otherwise it compares the resource type ignoring case, so
	 * "application" and "APPLICATION" are both accepted.
	 */
	public static boolean support(Resource resource) {
		if (resource == null) {
			return false;
		}
		return ResourceTypeEnum.Application.name().equalsIgnoreCase(resource.getResourceType());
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

	public String getOrgNo() {
		return orgNo;
	}

	public void setOrgNo(String orgNo) {
		this.orgNo = orgNo;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getShowOrder() {
		return showOrder;
	}

	public void setShowOrder(String showOrder) {
		this.showOrder = showOrder;
	}

	@Override
	public String toString() {
		return "RmsApplicationView [rmsId=" + rmsId + ", no=" + no + ", type=" + type + ", name=" + name + ", orgNo="
				+ orgNo + ", ipAddress=" + ipAddress + ", port=" + port + ", showOrder=" + showOrder + ", status="
				+ status + ", extInfo=" + extInfo.toString() + "]";
	}

}
