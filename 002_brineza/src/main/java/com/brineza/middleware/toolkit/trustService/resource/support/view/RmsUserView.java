/*
 * Converts between a generic Resource, made of header fields plus a list of oid/value properties,
 * and a user view that keeps each known user property in its own field. The constructor reads a
 * Resource and sends each property to a field by matching its oid against UserPropertyEnum codes.
 * It collects the two org-number oids into lists and puts any unknown oid into the inherited
 * extInfo map. getResource does the reverse: it emits one property per non-null field and per list
 * element, then the extInfo entries. support lets callers check the resource type before building
 * a view, and the single-value org setters append rather than replace.
 */
package com.brineza.middleware.toolkit.trustService.resource.support.view;

import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.resource.support.enums.ResourceTypeEnum;
import com.brineza.middleware.toolkit.trustService.resource.support.enums.UserPropertyEnum;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.Resource;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.ResourceProperty;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

 /** 
 * @ClassName: RmsUserView 
 * @Description: 用户资源视图模型对象
 */
@SuppressWarnings("unchecked")
public class RmsUserView extends RmsBaseView{
	
 	/** 用户编号  */
	private String no;
	
    /** 用户类型 */
	private String type;

    /** 用户名称 */
	private String name;

    /** 用户所属组织机构编号 */
    private List<String> orgNo;
    
    /** 用户电话号码 */
	private String telephoneNumber;

    /** 用户签名证书 */
    private String signCert;

    /** 用户签名证书序列号 */
	private String signSerialNumber;

    /** 用户加密证书 */
	private String encCert;

    /** 用户加密证书序列号 */
	private String encSerialNumber;

    /** 用户IP */
	private String ipAddress;
	
	/** 用户对应的目标组织机构编号 */
	private List<String> targetOrgNo;
	
    /** 用户在列表中的展示顺序 */
	private String showOrder;
	
    /** 用户地址 */
	private String address;
	
    /** 用户职权 */
	private String functionary;
	
    /** 用户联系方式*/
	private String contact;
	
    /** 用户对应的证书中的可信号 */
	private String trustNo;
	
    /** 用户账号 */
	private String account;
	
    /** 用户密码  */
	private String password;
	
    /** 用户性别 */
	private String gender;
	
    /** 用户国籍 */
	private String nationality;
	
    /** 用户生日 */
	private String birthday;
	
    /** 用户籍贯 */
	private String homePlace;
	
    /** 用户证书对应的证书厂商编号 */
	private String certManufacturerNo;
	
    /** 用户证书对应的证书厂商名称 */
	private String certManufacturerName;
	
    /** 用户的邮箱地址 */
	private String email;
	
    /** 用户的安全级别 */
	private String securityLevel;
	
    /** 用户的岗位编号 */
	private String postNo;
	
    /** 用户的岗位级别编号 */
	private String postLevelNo;

	/**
	 * Leaves every field null, so a later getResource call emits only the header values and
	 * whatever extInfo already holds from the base class.
	 */
	public RmsUserView() {

	}
	
	/**
	 * @Title: RmsUserView 
	 * @Description: 构造RmsUserView对象
	 * @param resource
	 */
	public RmsUserView(Resource resource) {
		// rmsId and status are inherited from RmsBaseView; the remaining header values map
		// directly, with the resource's second type becoming this view's type.
		this.rmsId = resource.getRmsId();
		this.status = resource.getStatus();
		this.no = resource.getNo();
		this.type = resource.getSecondType();
		this.name = resource.getName();
		
		// Properties are processed in list order, so when a scalar oid appears twice the later
		// value overwrites the earlier one in its field.
		List<ResourceProperty> properties = resource.getProperties();
		for (ResourceProperty property : properties) {
			String oid = property.getOid();
			// The two org-number oids are handled before the reflective loop so that repeated
			// properties accumulate in their lists, one element per occurrence, instead of being
			// assigned to a field; for example, two ORGNO properties "A" and "B" give orgNo = [A,
			// B].
			if (UserPropertyEnum.ORGNO.getCode().equals(oid)) {
				setOrgNo(property.getValue());
				continue;
			}
			if (UserPropertyEnum.TARGETORGNO.getCode().equals(oid)) {
				setTargetOrgNo(property.getValue());
				continue;
			}
			
			// Scans every enum constant for a code equal to the oid ignoring case; the first match
			// wins because of the break below.
			UserPropertyEnum[] propertyEnums = UserPropertyEnum.values();
			boolean isExtPropert = true;
			for (UserPropertyEnum propertyEnum : propertyEnums) {
				if (oid.equalsIgnoreCase(propertyEnum.getCode())) {
					try {
    					// The enum's text is used as the name of a declared field of this class,
    					// and the raw property value is stored into it. Each mapped field
    					// therefore has to be a String whose name matches that text exactly.
    					Field field = RmsUserView.class.getDeclaredField(propertyEnum.getText());
						field.set(this, property.getValue());
								
						isExtPropert = false;
					} catch (Exception e) {
						// Any reflective failure, such as no field with that name or a value the
						// field cannot hold, aborts the whole construction with a
						// TrustServiceException naming the field text.
						throw new TrustServiceException("构建用户视图对象["+ propertyEnum.getText() +"]属性出错:", e);
					}
					break;
				}
			}
			// An oid that matches no enum code is kept under its original oid; a repeated unknown
			// oid keeps only the last value, following Map.put.
			if (isExtPropert) {
				extInfo.put(property.getOid(), property.getValue());
			}
		}
	}

	/**
	 * @Title: getResource 
	 * @Description: 获取用户主资源对象
	 * @return
	 */
	public Resource getResource() {
		// Rebuilds a Resource whose property order is fixed by this method rather than by the
		// order the constructor read them: org numbers, the scalar fields in declaration order
		// with target orgs after the IP address, then extInfo entries.
		Resource resource = new Resource();
		resource.setResourceType(ResourceTypeEnum.User.name());
		// The version is always written as "0" here, whatever version the source Resource carried.
		resource.setVersion("0"); // 默认不操作版本号，使用0保存
		resource.setStatus(status);
		resource.setRmsId(rmsId);
		resource.setNo(no);
		resource.setSecondType(type);
		resource.setName(name);
		
		List<ResourceProperty> properties = new ArrayList<ResourceProperty>();
		// Emits one ORGNO property per list element, so orgNo [A, B] yields two properties with
		// the same oid; a null or empty list emits nothing.
		if (orgNo != null && orgNo.size() > 0) {
			for (String org : orgNo) {
				ResourceProperty property = new ResourceProperty();
				property.setOid(UserPropertyEnum.ORGNO.getCode());
				property.setValue(org);
				properties.add(property);
			}
		}
		// Each scalar field is emitted only when non-null; an empty string still produces a
		// property with an empty value.
		if (telephoneNumber != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(UserPropertyEnum.TELEPHONENUMBER.getCode());
			property.setValue(telephoneNumber);
			properties.add(property);
		}
		if (signCert != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(UserPropertyEnum.SIGNCERT.getCode());
			property.setValue(signCert);
			properties.add(property);
		}
		if (signSerialNumber != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(UserPropertyEnum.SIGNSERIALNUMBER.getCode());
			property.setValue(signSerialNumber);
			properties.add(property);
		}
		if (encCert != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(UserPropertyEnum.ENCCERT.getCode());
			property.setValue(encCert);
			properties.add(property);
		}
		if (encSerialNumber != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(UserPropertyEnum.ENCSERIALNUMBER.getCode());
			property.setValue(encSerialNumber);
			properties.add(property);
		}
		if (ipAddress != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(UserPropertyEnum.IPADDRESS.getCode());
			property.setValue(ipAddress);
			properties.add(property);
		}
		// Target org numbers are expanded the same way as orgNo, one property per element,
		// preserving list order.
		if (targetOrgNo != null && targetOrgNo.size() > 0) {
			for (String tarorg : targetOrgNo) {
				ResourceProperty property = new ResourceProperty();
				property.setOid(UserPropertyEnum.TARGETORGNO.getCode());
				property.setValue(tarorg);
				properties.add(property);
			}
		}
		if (showOrder != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(UserPropertyEnum.SHOWORDER.getCode());
			property.setValue(showOrder);
			properties.add(property);
		}
		if (address != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(UserPropertyEnum.ADDRESS.getCode());
			property.setValue(address);
			properties.add(property);
		}
		if (functionary != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(UserPropertyEnum.FUNCTIONARY.getCode());
			property.setValue(functionary);
			properties.add(property);
		}
		if (contact != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(UserPropertyEnum.CONTACT.getCode());
			property.setValue(contact);
			properties.add(property);
		}
		if (trustNo != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(UserPropertyEnum.TRUSTNO.getCode());
			property.setValue(trustNo);
			properties.add(property);
		}
		if (account != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(UserPropertyEnum.ACCOUNT.getCode());
			property.setValue(account);
			properties.add(property);
		}
		// The password is emitted in plain form here; only toString masks it.
		if (password != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(UserPropertyEnum.PASSWORD.getCode());
			property.setValue(password);
			properties.add(property);
		}
		if (gender != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(UserPropertyEnum.GENDER.getCode());
			property.setValue(gender);
			properties.add(property);
		}
		if (nationality != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(UserPropertyEnum.NATIONALITY.getCode());
			property.setValue(nationality);
			properties.add(property);
		}
		if (birthday != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(UserPropertyEnum.BIRTHDAY.getCode());
			property.setValue(birthday);
			properties.add(property);
		}
		if (homePlace != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(UserPropertyEnum.HOMEPLACE.getCode());
			property.setValue(homePlace);
			properties.add(property);
		}
		if (certManufacturerNo != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(UserPropertyEnum.CERTMANUFACTURERNO.getCode());
			property.setValue(certManufacturerNo);
			properties.add(property);
		}
		if (certManufacturerName != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(UserPropertyEnum.CERTMANUFACTURENAME.getCode());
			property.setValue(certManufacturerName);
			properties.add(property);
		}
		if (email != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(UserPropertyEnum.EMAIL.getCode());
			property.setValue(email);
			properties.add(property);
		}
		if (securityLevel != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(UserPropertyEnum.SECURITYLEVEL.getCode());
			property.setValue(securityLevel);
			properties.add(property);
		}
		if (postNo != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(UserPropertyEnum.POSTNO.getCode());
			property.setValue(postNo);
			properties.add(property);
		}
		if (postLevelNo != null) {
			ResourceProperty property = new ResourceProperty();
			property.setOid(UserPropertyEnum.POSTLEVELNO.getCode());
			property.setValue(postLevelNo);
			properties.add(property);
		}
		// Extension entries go last, in the map's own iteration order, each using its stored key
		// as the oid so unknown properties read by the constructor are written back unchanged.
		if (extInfo != null && !extInfo.isEmpty()) {
			Set<Map.Entry<String, String>> entrys = extInfo.entrySet();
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
	 * @Title: support 
	 * @Description: 判断该对象是否支持该资源对象
	 * @param resource
	 * @return
	 */
	public static boolean support(Resource resource) {
		// A null resource is rejected rather than dereferenced.
		if (resource == null) {
			return false;
		}
		String resourceType = resource.getResourceType();
		
		// Compares case-insensitively with the User constant's name; a null type also yields false
		// because equalsIgnoreCase returns false for a null argument.
		if (ResourceTypeEnum.User.name().equalsIgnoreCase(resourceType)) {
			return true;
		}
		return false;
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


	/**
	 * Returns the internal list itself, so changes made by the caller show up in this view and in
	 * later getResource output.
	 */
	public List<String> getOrgNo() {
		return orgNo;
	}


	/**
	 * Creates the list lazily with capacity 1 on first use, then appends; duplicate values are
	 * kept, and the constructor relies on this to gather repeated ORGNO properties.
	 */
	public void setOrgNo(String orgNo) {
		if (this.orgNo == null) {
			this.orgNo = new ArrayList<String>(1);
		}
		this.orgNo.add(orgNo);
	}

	/**
	 * Replaces the field with the caller's list reference, so a following setOrgNo(String) appends
	 * into that same list object.
	 */
	public void setOrgNo(List<String> orgNo) {
		this.orgNo = orgNo;
	}


	public String getTelephoneNumber() {
		return telephoneNumber;
	}


	public void setTelephoneNumber(String telephoneNumber) {
		this.telephoneNumber = telephoneNumber;
	}


	public String getSignCert() {
		return signCert;
	}


	public void setSignCert(String signCert) {
		this.signCert = signCert;
	}


	public String getSignSerialNumber() {
		return signSerialNumber;
	}


	public void setSignSerialNumber(String signSerialNumber) {
		this.signSerialNumber = signSerialNumber;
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


	public String getIpAddress() {
		return ipAddress;
	}


	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}


	/**
	 * Like getOrgNo, this exposes the internal list rather than a copy.
	 */
	public List<String> getTargetOrgNo() {
		return targetOrgNo;
	}


	/**
	 * Appends with the same lazy creation as setOrgNo(String), which lets the constructor gather
	 * repeated TARGETORGNO properties.
	 */
	public void setTargetOrgNo(String targetOrgNo) {
		if (this.targetOrgNo == null) {
			this.targetOrgNo = new ArrayList<String>(1);
		}
		this.targetOrgNo.add(targetOrgNo);
	}
	/**
	 * Stores the caller's list reference directly, replacing any values appended before.
	 */
	public void setTargetOrgNo(List<String> targetOrgNo) {
		this.targetOrgNo = targetOrgNo;
	}


	public String getShowOrder() {
		return showOrder;
	}


	public void setShowOrder(String showOrder) {
		this.showOrder = showOrder;
	}


	public String getAddress() {
		return address;
	}


	public void setAddress(String address) {
		this.address = address;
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


	public String getTrustNo() {
		return trustNo;
	}


	public void setTrustNo(String trustNo) {
		this.trustNo = trustNo;
	}


	public String getAccount() {
		return account;
	}


	public void setAccount(String account) {
		this.account = account;
	}


	public String getPassword() {
		return password;
	}


	public void setPassword(String password) {
		this.password = password;
	}


	public String getGender() {
		return gender;
	}


	public void setGender(String gender) {
		this.gender = gender;
	}


	public String getNationality() {
		return nationality;
	}


	public void setNationality(String nationality) {
		this.nationality = nationality;
	}


	public String getBirthday() {
		return birthday;
	}


	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}


	public String getHomePlace() {
		return homePlace;
	}


	public void setHomePlace(String homePlace) {
		this.homePlace = homePlace;
	}


	public String getCertManufacturerNo() {
		return certManufacturerNo;
	}


	public void setCertManufacturerNo(String certManufacturerNo) {
		this.certManufacturerNo = certManufacturerNo;
	}


	public String getCertManufacturerName() {
		return certManufacturerName;
	}


	public void setCertManufacturerName(String certManufacturerName) {
		this.certManufacturerName = certManufacturerName;
	}


	public String getEmail() {
		return email;
	}


	public void setEmail(String email) {
		this.email = email;
	}


	public String getSecurityLevel() {
		return securityLevel;
	}


	public void setSecurityLevel(String securityLevel) {
		this.securityLevel = securityLevel;
	}


	public String getPostNo() {
		return postNo;
	}


	public void setPostNo(String postNo) {
		this.postNo = postNo;
	}


	public String getPostLevelNo() {
		return postLevelNo;
	}


	public void setPostLevelNo(String postLevelNo) {
		this.postLevelNo = postLevelNo;
	}


	@Override
	public String toString() {
		// The password shows as six asterisks when set and as null otherwise, so the real value
		// never appears in logs built from this string; every other field, extInfo included, is
		// printed as is.
		return "RmsUserView [rmsId=" + rmsId + ", no=" + no + ", type=" + type
				+ ", name=" + name + ", orgNo=" + orgNo + ", telephoneNumber="
				+ telephoneNumber + ", signCert=" + signCert
				+ ", signSerialNumber=" + signSerialNumber + ", encCert="
				+ encCert + ", encSerialNumber=" + encSerialNumber
				+ ", ipAddress=" + ipAddress + ", targetOrgNo=" + targetOrgNo
				+ ", showOrder=" + showOrder + ", address=" + address
				+ ", functionary=" + functionary + ", contact=" + contact
				+ ", trustNo=" + trustNo + ", account=" + account
				+ ", password=" + (password == null ? null : "******") + ", gender=" + gender + ", "
				+ " nationality=" + nationality + ", birthday=" + birthday
				+ ", homePlace=" + homePlace + ", certManufacturerNo="
				+ certManufacturerNo + ", status=" + status
				+ ", certManufacturerName=" + certManufacturerName + ", email="
				+ email + ", securityLevel=" + securityLevel + ", postNo="
				+ postNo + ", postLevelNo=" + postLevelNo 
				 + ", extInfo=" + extInfo.toString()
				+ "]";
	}
}
