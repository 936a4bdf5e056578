/*
 * Converts between a generic Resource, whose attributes arrive as a list of oid/value
 * ResourceProperty entries, and a typed view of a network resource. The Resource constructor
 * routes each property to a field. Protocol and target-org codes accumulate into lists. Other
 * codes known to NetworkPropertyEnum are written by reflection into the field named by the enum's
 * text, and unknown codes are kept in the inherited extInfo map. getResource reverses this: it
 * emits one property per non-null field in a fixed order, then the extInfo entries, while support
 * lets callers check the resource type before building a view.
 */
package com.brineza.middleware.toolkit.trustService.resource.support.view;

import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.resource.support.enums.NetworkPropertyEnum;
import com.brineza.middleware.toolkit.trustService.resource.support.enums.ResourceTypeEnum;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.Resource;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.ResourceProperty;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RmsNetworkView extends RmsBaseView {

	private String no;
	/**
	 * Read from and written to the resource's second type, not carried as a property.
	 */
	private String type;
	private String name;
	private String showOrder;
	private String authMode;
	private String orgNo;
	/**
	 * Holds every PROTOCOL property value in arrival order; stays null until the first value is
	 * added.
	 */
	private List<String> protocol;
	private String ipAddress;
	private String port;
	private String signSerialNumber;
	private String signCert;
	private String encCert;
	private String encSerialNumber;
	private String ipStart;
	private String ipEnd;
	private String portStart;
	private String portEnd;
	/**
	 * Holds every TARGETORGNO property value in arrival order; stays null until the first value is
	 * added.
	 */
	private List<String> targetOrgNo;
	private String ipMask;
	private String institutionNo;
	private String architecture;

	public RmsNetworkView() {
	}

	/**
	 * Needs a non-null resource, a non-null property list and non-null oids; a null at any of
	 * these stops construction with a NullPointerException. The rmsId and status fields are
	 * inherited and are copied before any property is read.
	 */
	public RmsNetworkView(Resource resource) {
		this.rmsId = resource.getRmsId();
		this.status = resource.getStatus();
		this.no = resource.getNo();
		this.type = resource.getSecondType();
		this.name = resource.getName();
		List<ResourceProperty> properties = resource.getProperties();
		for (ResourceProperty property : properties) {
			String oid = property.getOid();
			// Exact, case-sensitive match for the two codes that may repeat, so each value is
			// appended rather than assigned; for example, two PROTOCOL properties "TCP" and "UDP"
			// yield the list [TCP, UDP].
			if (NetworkPropertyEnum.PROTOCOL.getCode().equals(oid)) {
				this.setProtocol(property.getValue());
				continue;
			}
			if (NetworkPropertyEnum.TARGETORGNO.getCode().equals(oid)) {
				this.setTargetOrgNo(property.getValue());
				continue;
			}
			// Stays true unless an enum code matches, in which case the value goes into a field
			// instead of extInfo.
			boolean isExtPropert = true;
			for (NetworkPropertyEnum propertyEnum : NetworkPropertyEnum.values()) {
				// Matches ignoring case; the first matching enum constant wins and the loop stops.
				if (oid.equalsIgnoreCase(propertyEnum.getCode())) {
					try {
						// Relies on each enum's text being the exact name of a String field
						// declared in this class. A missing field or a type mismatch makes the
						// reflection call fail, and that failure is rethrown as
						// TrustServiceException, aborting the whole construction. A repeated
						// scalar code overwrites the earlier value.
						Field field = RmsNetworkView.class.getDeclaredField(propertyEnum.getText());
						field.set(this, property.getValue());
						isExtPropert = false;
						break;
					} catch (Exception e) {
						throw new TrustServiceException("构建网络视图对象[" + propertyEnum.getText() + "]属性出错:", e);
					}
				}
			}
			if (isExtPropert) {
				// Unmatched oids are kept verbatim, in their original case; a repeated unknown oid
				// keeps only its last value because the map put replaces the earlier one.
				this.extInfo.put(property.getOid(), property.getValue());
			}
		}
	}

	/**
	 * Rebuilds a Resource from the current fields with version fixed at "0", so a version on the
	 * source resource is not carried over. Properties come out in the fixed order below, whatever
	 * the input order was, and null fields are left out rather than emitted with null values.
	 */
	public Resource getResource() {
		Resource resource = new Resource();
		resource.setResourceType(ResourceTypeEnum.Network.name());
		resource.setVersion("0");
		resource.setStatus(this.status);
		resource.setRmsId(this.rmsId);
		resource.setNo(this.no);
		resource.setSecondType(this.type);
		resource.setName(this.name);
		List<ResourceProperty> properties = new ArrayList<ResourceProperty>();
		if (this.orgNo != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(NetworkPropertyEnum.ORGNO.getCode());
			property.setValue(this.orgNo);
			properties.add(property);
		}
		if (this.institutionNo != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(NetworkPropertyEnum.INSTITUTIONNO.getCode());
			property.setValue(this.institutionNo);
			properties.add(property);
		}
		if (this.signCert != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(NetworkPropertyEnum.SIGNCERT.getCode());
			property.setValue(this.signCert);
			properties.add(property);
		}
		if (this.signSerialNumber != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(NetworkPropertyEnum.SIGNSERIALNUMBER.getCode());
			property.setValue(this.signSerialNumber);
			properties.add(property);
		}
		if (this.encCert != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(NetworkPropertyEnum.ENCCERT.getCode());
			property.setValue(this.encCert);
			properties.add(property);
		}
		if (this.encSerialNumber != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(NetworkPropertyEnum.ENCSERIALNUMBER.getCode());
			property.setValue(this.encSerialNumber);
			properties.add(property);
		}
		if (this.ipAddress != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(NetworkPropertyEnum.IPADDRESS.getCode());
			property.setValue(this.ipAddress);
			properties.add(property);
		}
		// Each list element becomes its own property under the same oid, mirroring how the
		// constructor accumulates them; an empty list emits nothing.
		if (this.targetOrgNo != null && this.targetOrgNo.size() > 0) {
			for (String tarorg : this.targetOrgNo) {
				ResourceProperty property = new ResourceProperty();
				property.setOid(NetworkPropertyEnum.TARGETORGNO.getCode());
				property.setValue(tarorg);
				properties.add(property);
			}
		}
		// Same one-property-per-element expansion as for target orgs; for example, [TCP, UDP]
		// produces two PROTOCOL properties in that order.
		if (this.protocol != null && this.protocol.size() > 0) {
			for (String tarorg : this.protocol) {
				ResourceProperty property = new ResourceProperty();
				property.setOid(NetworkPropertyEnum.PROTOCOL.getCode());
				property.setValue(tarorg);
				properties.add(property);
			}
		}
		if (this.showOrder != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(NetworkPropertyEnum.SHOWORDER.getCode());
			property.setValue(this.showOrder);
			properties.add(property);
		}
		if (this.ipStart != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(NetworkPropertyEnum.IPSTART.getCode());
			property.setValue(this.ipStart);
			properties.add(property);
		}
		if (this.ipEnd != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(NetworkPropertyEnum.IPEND.getCode());
			property.setValue(this.ipEnd);
			properties.add(property);
		}
		if (this.port != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(NetworkPropertyEnum.PORT.getCode());
			property.setValue(this.port);
			properties.add(property);
		}
		if (this.authMode != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(NetworkPropertyEnum.AUTHMODE.getCode());
			property.setValue(this.authMode);
			properties.add(property);
		}
		if (this.portStart != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(NetworkPropertyEnum.PORTSTART.getCode());
			property.setValue(this.portStart);
			properties.add(property);
		}
		if (this.portEnd != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(NetworkPropertyEnum.PORTEND.getCode());
			property.setValue(this.portEnd);
			properties.add(property);
		}
		if (this.ipMask != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(NetworkPropertyEnum.IPMASK.getCode());
			property.setValue(this.ipMask);
			properties.add(property);
		}

		if (this.architecture != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(NetworkPropertyEnum.ARCHITECTURE.getCode());
			property.setValue(this.architecture);
			properties.add(property);
		}

		// Extension entries go last, after all known properties, keeping their stored oids
		// unchanged; a null or empty map adds nothing.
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
	 * Null-safe check that the resource type names the Network enum constant, ignoring case, so
	 * "network" passes as well as "Network".
	 */
	public static boolean support(Resource resource) {
		if (resource == null) {
			return false;
		}
		String resourceType = resource.getResourceType();
		if (!ResourceTypeEnum.Network.name().equalsIgnoreCase(resourceType)) {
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

	public String getShowOrder() {
		return showOrder;
	}

	public void setShowOrder(String showOrder) {
		this.showOrder = showOrder;
	}

	public String getAuthMode() {
		return authMode;
	}

	public void setAuthMode(String authMode) {
		this.authMode = authMode;
	}

	public String getOrgNo() {
		return orgNo;
	}

	public void setOrgNo(String orgNo) {
		this.orgNo = orgNo;
	}

	public List<String> getProtocol() {
		return protocol;
	}

	/**
	 * Appends a single value, creating a list of capacity 1 on first use; the constructor calls
	 * this once per PROTOCOL property.
	 */
	public void setProtocol(String protocol) {
		if (this.protocol == null) {
			this.protocol = new ArrayList<String>(1);
		}
		this.protocol.add(protocol);
	}

	/**
	 * Replaces the whole list and keeps the given reference, so later single-value calls append
	 * into the caller's list; passing null clears it.
	 */
	public void setProtocol(List<String> protocol) {
		this.protocol = protocol;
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

	public String getSignSerialNumber() {
		return signSerialNumber;
	}

	public void setSignSerialNumber(String signSerialNumber) {
		this.signSerialNumber = signSerialNumber;
	}

	public String getSignCert() {
		return signCert;
	}

	public void setSignCert(String signCert) {
		this.signCert = signCert;
	}

	public String getEncCert() {
		return encCert;
	}

	public void setEncCert(String encCert) {
		this.encCert = encCert;
	}

	public String getEncSerialNumber() {
		return encSerialNumber;
	}

	public void setEncSerialNumber(String encSerialNumber) {
		this.encSerialNumber = encSerialNumber;
	}

	public String getIpStart() {
		return ipStart;
	}

	public void setIpStart(String ipStart) {
		this.ipStart = ipStart;
	}

	public String getIpEnd() {
		return ipEnd;
	}

	public void setIpEnd(String ipEnd) {
		this.ipEnd = ipEnd;
	}

	public String getPortStart() {
		return portStart;
	}

	public void setPortStart(String portStart) {
		this.portStart = portStart;
	}

	public String getPortEnd() {
		return portEnd;
	}

	public void setPortEnd(String portEnd) {
		this.portEnd = portEnd;
	}

	public List<String> getTargetOrgNo() {
		return targetOrgNo;
	}

	/**
	 * Appends a single value, creating the list on first use; the constructor calls this once per
	 * TARGETORGNO property.
	 */
	public void setTargetOrgNo(String targetOrgNo) {
		if (this.targetOrgNo == null) {
			this.targetOrgNo = new ArrayList<String>(1);
		}
		this.targetOrgNo.add(targetOrgNo);
	}

	/**
	 * Replaces the whole list and keeps the caller's reference; passing null clears it.
	 */
	public void setTargetOrgNo(List<String> targetOrgNo) {
		this.targetOrgNo = targetOrgNo;
	}

	public String getIpMask() {
		return ipMask;
	}

	public void setIpMask(String ipMask) {
		this.ipMask = ipMask;
	}

	public String getInstitutionNo() {
		return institutionNo;
	}

	public void setInstitutionNo(String institutionNo) {
		this.institutionNo = institutionNo;
	}

	public String getArchitecture() {
		return architecture;
	}

	public void setArchitecture(String architecture) {
		this.architecture = architecture;
	}

	/**
	 * Calls extInfo.toString() directly, so extInfo must be non-null when this runs.
	 */
	@Override
	public String toString() {
		return "RmsNetworkView [rmsId=" + rmsId + ", no=" + no + ", type=" + type + ", name=" + name + ", orgNo="
				+ orgNo + ", ipMask=" + ipMask + ", signCert=" + signCert + ", signSerialNumber=" + signSerialNumber
				+ ", encCert=" + encCert + ", encSerialNumber=" + encSerialNumber + ", ipAddress=" + ipAddress
				+ ", targetOrgNo=" + targetOrgNo + ", showOrder=" + showOrder + ", ipStart=" + ipStart + ", ipEnd="
				+ ipEnd + ", portStart=" + portStart + ", protocol=" + protocol + ", port=" + port + ", authMode="
				+ authMode + ", status=" + status + ", portEnd=" + portEnd + ",  institutionNo=" + this.institutionNo
				+ ", architecture=" + this.architecture + ", extInfo=" + extInfo.toString() + "]";
	}

}
