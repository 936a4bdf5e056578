/*
 * Converts LDAP search results into the toolkit's resource objects in stages. The first format
 * turns raw JNDI entries into LDAPResult objects, with the "rms-" or "RMS-" text removed from
 * attribute names and a resource type attached. The List and single-result format overloads then
 * map each LDAPResult to a Resource: name, number and sub-type go to fields, and every other
 * attribute becomes a property keyed by the code of the matching property enum.
 * formatToInformation instead reads results of type Information into a permission policy.
 * formatToViews groups finished Resources into per-type view lists.
 */
package com.brineza.middleware.toolkit.trustService.resource.ldap;

import com.brineza.middleware.toolkit.trustService.authorization.support.vo.Permission;
import com.brineza.middleware.toolkit.trustService.commons.util.StringUtil;
import com.brineza.middleware.toolkit.trustService.resource.support.enums.ApplicationPropertyEnum;
import com.brineza.middleware.toolkit.trustService.resource.support.enums.NetworkPropertyEnum;
import com.brineza.middleware.toolkit.trustService.resource.support.enums.OrganizationPropertyEnum;
import com.brineza.middleware.toolkit.trustService.resource.support.enums.ResourceTypeEnum;
import com.brineza.middleware.toolkit.trustService.resource.support.enums.UserPropertyEnum;
import com.brineza.middleware.toolkit.trustService.resource.support.view.RmsApplicationView;
import com.brineza.middleware.toolkit.trustService.resource.support.view.RmsNetworkView;
import com.brineza.middleware.toolkit.trustService.resource.support.view.RmsOrganizationView;
import com.brineza.middleware.toolkit.trustService.resource.support.view.RmsUserView;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.Resource;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.ResourceProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

/**
 * LDAP 查询信息格式化
 * 
 */
public class ResourceFormatter {

	/**
	 * Walks the enumeration and builds one LDAPResult per entry, with a name-keyed attribute map.
	 * An entry is kept only if one of its attributes set a type, so entries with neither a "type"
	 * nor an "authSubject" attribute are dropped. A null enumeration gives an empty list.
	 */
	public static List<LDAPResult> format(NamingEnumeration<SearchResult> results) throws NamingException {
		List<LDAPResult> list = new ArrayList<LDAPResult>();
		while (results != null && results.hasMore()) {
			SearchResult searchResult = results.next();

			LDAPResult ldapResult = new LDAPResult();
			// A search result's relative name can be empty, for example when the entry is the
			// search base itself, so the full name in the namespace is used instead.
			ldapResult.setName((null != searchResult.getName()
					&& searchResult.getName().length() > 0
					? searchResult.getName() : searchResult.getNameInNamespace()));
			ldapResult.setNameInNamespace(searchResult.getNameInNamespace());
			Map<String, LDAPResult.Attribute> ldapResultAttributes = new HashMap<String, LDAPResult.Attribute>();

			Attributes attributes = searchResult.getAttributes();
			NamingEnumeration<? extends Attribute> attris = attributes
					.getAll();
			while (attris.hasMore()) {
				Attribute attribute = attris.next();
				String attributeName = attribute.getID();
				// Only the attribute's first value is kept, so multi-valued attributes lose their
				// other values. The value's simple class name is recorded as the attribute type.
				Object attributeValue = attribute.get();
				String attributeType = attributeValue.getClass().getSimpleName();

				// This removes the marker anywhere in the name, not just at the start. If two IDs
				// reduce to the same name, such as "rms-no" and "no", the later one in enumeration
				// order replaces the earlier one in the map.
				attributeName = attributeName.replace("rms-", "").replace("RMS-", "");
				
				//获取资源类型
				if ("type".equals(attributeName)) {
					// For example, "rms-type" with value "组织架构" becomes name "type" and sets the
					// type to Organization.
					String type = getResourceType(String.valueOf(attributeValue));
					ldapResult.setType(type);
				}
				
				// An "authSubject" attribute marks a permission record. If both this and "type"
				// are present, whichever comes later in the enumeration decides the type.
				if ("authSubject".equals(attributeName)) {
					ldapResult.setType(ResourceTypeEnum.Information.name());
				}

				LDAPResult.Attribute rattribute = new LDAPResult.Attribute();
				rattribute.setAttributeName(attributeName);
				rattribute.setAttributeType(attributeType);
				rattribute.setAttributeValue(attributeValue);
				ldapResultAttributes.put(attributeName, rattribute);
			}

			if (StringUtil.isNullOrBlank(ldapResult.getType())) {
				continue;
			}

			ldapResult.setAttributes(ldapResultAttributes);
			list.add(ldapResult);
		}
		return list;
	}

	/**
	 * Maps the directory's type label to a ResourceTypeEnum name. Two labels give User, one gives
	 * Organization and three give Network. Every other value, including an empty string, falls
	 * through to Application, so this never returns blank.
	 */
	private static String getResourceType(
			String attributeValue) {
		String type = "";
		if ("人员用户".equals(attributeValue)
				|| "机构用户".equals(attributeValue)) {
			type = ResourceTypeEnum.User.name();
		} else if ("组织架构".equals(attributeValue)) {
			type = ResourceTypeEnum.Organization.name();
		} else if ("资源访问控制网关".equals(attributeValue)
				|| "网络接入控制网关".equals(attributeValue)
				|| "其他网络资源".equals(attributeValue)) {
			type = ResourceTypeEnum.Network.name();
		} else {
			type = ResourceTypeEnum.Application.name();
		}
		return type;
	}

	/**
	 * A null list gives null, not an empty list. Null elements are skipped, because the
	 * single-result overload returns null for them.
	 */
	public static List<Resource> format(List<LDAPResult> results) throws NamingException {
		if (results == null) {
			return null;
		}

		List<Resource> resourceList = new ArrayList<Resource>();
		for (LDAPResult result : results) {
			Resource resource = format(result);
			if (resource != null) {
				resourceList.add(resource);
			}
		}

		return resourceList;
	}

	/**
	 * Resources built here always start with status 0. The raw type label is kept as the second
	 * type, while the resolved type picks which property enum names are matched against.
	 */
	public static Resource format(LDAPResult result) throws NamingException {
		if (result == null) {
			return null;
		}

		Resource resource = new Resource();
		resource.setStatus(0);
		String type = result.getType();
		Map<String, LDAPResult.Attribute> attributes = result.getAttributes();
		resource.setResourceType(type);
		resource.setSecondType(getAttributeValue("type", attributes));
		resource.setNo(getAttributeValue("no", attributes));
		resource.setName(getAttributeValue("name", attributes));

		// Reset to true for each attribute, so a match on one attribute does not mark the next one
		// as a known property.
		boolean isExtPropert = true;
		Collection<LDAPResult.Attribute> values = attributes.values();
		List<ResourceProperty> properties = new ArrayList<ResourceProperty>();

		// The four branches below differ only in which enum they search. For a type that none of
		// them covers, such as Information, the resource gets an empty property list.
		if (ResourceTypeEnum.User.name().equalsIgnoreCase(type)) {
			for (LDAPResult.Attribute attr : values) {
				String name = attr.getAttributeName();
				// These three names are already stored as resource fields, so they are not
				// repeated as properties. This check ignores case, but the lookups above use exact
				// keys.
				if ("type".equalsIgnoreCase(name) || "no".equalsIgnoreCase(name)
						|| "name".equalsIgnoreCase(name)) {
					continue;
				}
				isExtPropert = true;
				ResourceProperty property = new ResourceProperty();
				String value = String.valueOf(attr.getAttributeValue());

				UserPropertyEnum[] propertyEnums = UserPropertyEnum.values();
				for (UserPropertyEnum propertyEnum : propertyEnums) {
					// Names are compared with the enum text ignoring case. On a match the property
					// is stored under the enum code, and the first match wins.
					if (name.equalsIgnoreCase(propertyEnum.getText())) {
						property.setOid(propertyEnum.getCode());
						property.setValue(value);
						isExtPropert = false;
						break;
					}
				}
				// Attributes with no enum entry are kept as extension properties, using the bare
				// attribute name as the oid.
				if (isExtPropert) {
					property.setOid(name);
					property.setValue(value);
				}
				properties.add(property);
			}
		} else if (ResourceTypeEnum.Organization.name().equalsIgnoreCase(type)) {
			for (LDAPResult.Attribute attr : values) {
				String name = attr.getAttributeName();
				if ("type".equalsIgnoreCase(name) || "no".equalsIgnoreCase(name)
						|| "name".equalsIgnoreCase(name)) {
					continue;
				}
				isExtPropert = true;
				ResourceProperty property = new ResourceProperty();
				String value = String.valueOf(attr.getAttributeValue());

				OrganizationPropertyEnum[] propertyEnums = OrganizationPropertyEnum.values();
				for (OrganizationPropertyEnum propertyEnum : propertyEnums) {
					if (name.equalsIgnoreCase(propertyEnum.getText())) {
						property.setOid(propertyEnum.getCode());
						property.setValue(value);
						isExtPropert = false;
						break;
					}
				}
				if (isExtPropert) {
					property.setOid(name);
					property.setValue(value);
				}
				properties.add(property);
			}
		} else if (ResourceTypeEnum.Application.name().equalsIgnoreCase(type)) {
			for (LDAPResult.Attribute attr : values) {
				String name = attr.getAttributeName();
				if ("type".equalsIgnoreCase(name) || "no".equalsIgnoreCase(name)
						|| "name".equalsIgnoreCase(name)) {
					continue;
				}
				isExtPropert = true;
				ResourceProperty property = new ResourceProperty();
				String value = String.valueOf(attr.getAttributeValue());

				ApplicationPropertyEnum[] propertyEnums = ApplicationPropertyEnum.values();
				for (ApplicationPropertyEnum propertyEnum : propertyEnums) {
					if (name.equalsIgnoreCase(propertyEnum.getText())) {
						property.setOid(propertyEnum.getCode());
						property.setValue(value);
						isExtPropert = false;
						break;
					}
				}
				if (isExtPropert) {
					property.setOid(name);
					property.setValue(value);
				}
				properties.add(property);
			}
		} else if (ResourceTypeEnum.Network.name().equalsIgnoreCase(type)) {
			for (LDAPResult.Attribute attr : values) {
				String name = attr.getAttributeName();
				if ("type".equalsIgnoreCase(name) || "no".equalsIgnoreCase(name)
						|| "name".equalsIgnoreCase(name)) {
					continue;
				}
				isExtPropert = true;
				ResourceProperty property = new ResourceProperty();
				String value = String.valueOf(attr.getAttributeValue());

				NetworkPropertyEnum[] propertyEnums = NetworkPropertyEnum.values();
				for (NetworkPropertyEnum propertyEnum : propertyEnums) {
					if (name.equalsIgnoreCase(propertyEnum.getText())) {
						property.setOid(propertyEnum.getCode());
						property.setValue(value);
						isExtPropert = false;
						break;
					}
				}
				if (isExtPropert) {
					property.setOid(name);
					property.setValue(value);
				}
				properties.add(property);
			}
		}
		resource.setProperties(properties);

		return resource;
	}

	/**
	 * Returns null for a null result and for any result whose type is not Information. Unknown
	 * attribute names are ignored, so fields with no matching attribute stay at their defaults.
	 */
	public static Permission.Policy formatToInformation(LDAPResult result) throws NamingException {
		if (result == null) {
			return null;
		}

		Permission.Policy policy = null;
		String type = result.getType();
		if (ResourceTypeEnum.Information.name().equalsIgnoreCase(type)) {
			policy = new Permission.Policy();
			Map<String, LDAPResult.Attribute> attributes = result.getAttributes();
			Collection<LDAPResult.Attribute> values = attributes.values();
			for (LDAPResult.Attribute attr : values) {
				String name = attr.getAttributeName();
				String value = String.valueOf(attr.getAttributeValue());
				
				if ("status".equalsIgnoreCase(name)) {
					// A non-numeric status value throws NumberFormatException here; authType below
					// works the same way.
					policy.setStatus(Integer.parseInt(value));
				} else if ("pmsId".equalsIgnoreCase(name)) {
					policy.setPmsId(value);
				} else if ("subjectId".equalsIgnoreCase(name)) {
					policy.setSubjectId(value);
				} else if ("objectId".equalsIgnoreCase(name)) {
					// Only one value per attribute survives the first format, so the object id
					// list always holds a single entry.
					List<String> t = new ArrayList<String>(2);
					t.add(value);
					policy.setObjectIds(t);
				} else if ("authTime".equalsIgnoreCase(name)) {
					policy.setAuthTime(value);
				} else if ("notBefore".equalsIgnoreCase(name)) {
					policy.setNotBefore(value);
				} else if ("notAfter".equalsIgnoreCase(name)) {
					policy.setNotAfter(value);
				} else if ("extend".equalsIgnoreCase(name)) {
					policy.setExtend(value);
				} else if ("authType".equalsIgnoreCase(name)) {
					policy.setAuthType(Integer.parseInt(value));
				}
			}
		}

		return policy;
	}

	/**
	 * Looks up the key exactly as given, with case significant. It returns null when the key is
	 * absent, but gives the string "null" when the attribute exists with a null value.
	 */
	private static String getAttributeValue(String key, Map<String, LDAPResult.Attribute> attributes) {
		LDAPResult.Attribute att = attributes.get(key);
		if (att == null) {
			return null;
		}
		String value = String.valueOf(att.getAttributeValue());
		return value;
	}

	/**
	 * Always returns all four type keys, each mapped to a list that may be empty. A null input
	 * gives null.
	 */
	public static Map<String, Object> formatToViews(List<Resource> resourceList) {
		if (resourceList == null) {
			return null;
		}

		Map<String, Object> resourceMap = new HashMap<String, Object>();
		List<RmsUserView> userViewList = new ArrayList<RmsUserView>(1);
		List<RmsOrganizationView> organViewList = new ArrayList<RmsOrganizationView>(1);
		List<RmsApplicationView> appViewList = new ArrayList<RmsApplicationView>(1);
		List<RmsNetworkView> networkViewList = new ArrayList<RmsNetworkView>(1);

		for (Resource resource : resourceList) {
			// Each resource goes into the first view whose support check accepts it, in the order
			// user, organization, application, network. Resources that none accept, such as
			// Information types, are left out.
			if (RmsUserView.support(resource)) {
				RmsUserView userView = new RmsUserView(resource);
				userViewList.add(userView);
			} else if (RmsOrganizationView.support(resource)) {
				RmsOrganizationView organView = new RmsOrganizationView(resource);
				organViewList.add(organView);
			} else if (RmsApplicationView.support(resource)) {
				RmsApplicationView appView = new RmsApplicationView(resource);
				appViewList.add(appView);
			} else if (RmsNetworkView.support(resource)) {
				RmsNetworkView networkView = new RmsNetworkView(resource);
				networkViewList.add(networkView);
			} 
		}

		resourceMap.put(ResourceTypeEnum.User.name(), userViewList);
		resourceMap.put(ResourceTypeEnum.Organization.name(), organViewList);
		resourceMap.put(ResourceTypeEnum.Application.name(), appViewList);
		resourceMap.put(ResourceTypeEnum.Network.name(), networkViewList);
		return resourceMap;
	}
}
