/*
 * Maps the XML element operation to a plain bean through JAXB, with one String per child element
 * of the same name. The fields are read and written directly because of field access, so the
 * getters and setters are only for Java callers. Only resourcetype and requesttype have element
 * names that differ from the field names. The resource type that callers read decides which
 * receivers a message is sent to.
 */
package com.brineza.middleware.toolkit.trustService.resource.support.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;


@XmlRootElement(name = "operation")
@XmlAccessorType(XmlAccessType.FIELD)
public class Operation {
    /**
     * The element name is lowercase, so an XML tag such as resourceType in camel case would not
     * bind and this field would stay null.
     */
    @XmlElement(name = "resourcetype")
    String resourceType;
    @XmlElement
    String sequenceno;
    @XmlElement
    String from;
    @XmlElement
    String to;
    @XmlElement
    String receiver;
    /**
     * The element is requesttype in lowercase, unlike the field requestType, for the same reason
     * as resourcetype.
     */
    @XmlElement(name = "requesttype")
    String requestType;
    @XmlElement
    String memo;
    @XmlElement
    String reshare;
    @XmlElement
    String reoperate;

    public Operation() {
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getSequenceno() {
        return sequenceno;
    }

    public void setSequenceno(String sequenceno) {
        this.sequenceno = sequenceno;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getReshare() {
        return reshare;
    }

    public void setReshare(String reshare) {
        this.reshare = reshare;
    }

    public String getReoperate() {
        return reoperate;
    }

    public void setReoperate(String reoperate) {
        this.reoperate = reoperate;
    }

    /**
     * Prints every field, null ones as "null", for logging and debugging.
     */
    @Override
    public String toString() {
        return "Operation [resourceType=" + resourceType + ", sequenceno=" + sequenceno + ", from=" + from + ", to="
                + to + ", receiver=" + receiver + ", requestType=" + requestType + ", memo=" + memo + ", reshare="
                + reshare + ", reoperate=" + reoperate + "]";
    }

}
