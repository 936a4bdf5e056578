/*
 * JAXB-bound model of one resource element. type, no, rmsid and version are XML attributes; name,
 * status, secondtype and signatureContent are child elements; properties sit in a properties
 * wrapper of property children. Views such as RmsApplicationView read it through the getters and
 * build new instances through the setters.
 */
package com.brineza.middleware.toolkit.trustService.resource.support.vo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;


/**
 * FIELD access makes JAXB bind the private fields directly, so getters and setters play no part in
 * marshalling and a field without a setter is still filled.
 */
@XmlRootElement(name = "resource")
@XmlAccessorType(XmlAccessType.FIELD)
public class Resource {
    // 资源类型：ResourceTypeEnum的名称
    @XmlAttribute(name = "type")
    private String resourceType;
    /**
     * Written as the attribute "no", since no name override is given.
     */
    @XmlAttribute
    private String no;
    /**
     * Carried in XML as the lowercase attribute "rmsid".
     */
    @XmlAttribute(name = "rmsid")
    private String rmsId;
    /**
     * Written as the attribute "version"; RmsApplicationView always sends "0".
     */
    @XmlAttribute
    private String version;
    /**
     * Child element "name"; it is left null when absent.
     */
    @XmlElement
    private String name;
    // 状态：0 使用，1 停用，2 注销
    @XmlElement
    private int status;
    // 二级类型，如：人员用户、组织架构
    @XmlElement(name = "secondtype")
    private String secondType;
    /**
     * Serialised as properties/property. An absent wrapper leaves the initial empty list, but
     * setProperties(null) makes getProperties return null.
     */
    @XmlElementWrapper(name = "properties")
    @XmlElement(name = "property")
    private List<ResourceProperty> properties = new ArrayList<ResourceProperty>();
    // 授权信息(Information)的Permission报文
    @XmlElement
    private byte[] signatureContent;

    /**
     * JAXB needs this no-argument constructor to create instances while unmarshalling.
     */
    public Resource() {
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public String getRmsId() {
        return rmsId;
    }

    public void setRmsId(String rmsId) {
        this.rmsId = rmsId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A missing status element leaves the int at 0, which the comment above defines as in use.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getSecondType() {
        return secondType;
    }

    public void setSecondType(String secondType) {
        this.secondType = secondType;
    }

    public List<ResourceProperty> getProperties() {
        return properties;
    }

    /**
     * Replaces the list reference; the caller's list is kept and not copied.
     */
    public void setProperties(List<ResourceProperty> properties) {
        this.properties = properties;
    }

    /**
     * JAXB maps byte[] to base64Binary, so this element holds Base64 text in the XML. There is no
     * setter, so it is only filled by unmarshalling.
     */
    public byte[] getSignatureContent() {
        return signatureContent;
    }

    /**
     * signatureContent is left out of this string.
     */
    @Override
    public String toString() {
        return "Resource [resourceType=" + resourceType + ", no=" + no + ", rmsId=" + rmsId + ", version=" + version
                + ", name=" + name + ", status=" + status + ", secondType=" + secondType + ", properties="
                + properties + "]";
    }

}
