/*
 * Maps an XML property element to a bean through JAXB, where oid, value, application, network and
 * both spellings of the file name are attributes. Because access is by field, the unannotated
 * name, resourceNo and resource fields bind as child elements under their own names. The OidDetail
 * parsed from oid is never bound and is kept as a cache. getFileName hides the two attribute
 * spellings behind one value.
 */
package com.brineza.middleware.toolkit.trustService.resource.support.vo;

import com.brineza.middleware.toolkit.trustService.resource.support.enums.OidDetail;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;


@XmlRootElement(name = "property")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceProperty {
    @XmlAttribute
    private String oid;
    @XmlAttribute
    private String value;
    @XmlAttribute
    private String application;
    @XmlAttribute
    private String network;
    /**
     * filename and fileName are separate XML attributes because attribute names are
     * case-sensitive. getFileName merges them, so both spellings are accepted.
     */
    @XmlAttribute(name = "filename")
    private String fileName;
    @XmlAttribute(name = "fileName")
    private String fileName2;

    private String name;

    private String resourceNo;
    private Resource resource;
    /**
     * Cache derived from oid. JAXB sets oid straight on the field and skips setOid, so after
     * unmarshalling this stays null until getOidDetail fills it.
     */
    @XmlTransient
    private OidDetail oidDetail;

    /**
     * Parses lazily on the first call and returns the cached object after that. A field filled by
     * JAXB gets its detail here, and setOid refreshes it.
     */
    public OidDetail getOidDetail() {
        if (oidDetail == null) {
            oidDetail = OidDetail.parseOid(getOid());
        }
        return oidDetail;
    }

    public void setOidDetail(OidDetail oidDetail) {
        this.oidDetail = oidDetail;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
        // Re-parses at once so the cached detail always matches the new oid and is never stale
        // from an earlier value.
        setOidDetail(OidDetail.parseOid(oid));
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getResourceNo() {
        return resourceNo;
    }

    public void setResourceNo(String resourceNo) {
        this.resourceNo = resourceNo;
    }

    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    /**
     * Prefers the lowercase filename attribute, then fileName. For example, filename="" and
     * fileName="a.txt" gives "a.txt". When both are null or empty it returns the lowercase value,
     * which may be null or "".
     */
    public String getFileName() {
        if (fileName != null && !"".equals(fileName)) {
            return fileName;
        }

        if (fileName2 != null && !"".equals(fileName2)) {
            return fileName2;
        }

        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String toString() {
        // Uses getFileName and getOidDetail rather than the fields, so the merged file name and a
        // lazily parsed explanation show up in the output.
        return "ResourceProperty [oid=" + getOid() + ", value=" + value + ", application=" + application
                + ", network=" + network + ", filename=" + getFileName() + ", name=" + name + ", resourceNo="
                + resourceNo + ", explain=" + getOidDetail().getExplain() + ", resource=" + resource + "]";
    }

    public String getFileName2() {
        return fileName2;
    }

    public void setFileName2(String fileName2) {
        this.fileName2 = fileName2;
    }
}
