/*
 * JAXB root element "resources" holding an optional operation element followed by any number of
 * resource elements, each bound to Resource.
 */
package com.brineza.middleware.toolkit.trustService.resource.support.vo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;


/**
 * Field access means marshalling uses these two fields, not the accessors.
 */
@XmlRootElement(name = "resources")
@XmlAccessorType(XmlAccessType.FIELD)
public class Resources {
    @XmlElement
    private Operation operation;
    /**
     * Each Resource appears as a repeated resource element directly under the root, with no
     * wrapper element.
     */
    @XmlElement(name = "resource")
    private List<Resource> resourceList = new ArrayList<Resource>();

    /**
     * No-argument constructor needed for JAXB unmarshalling.
     */
    public Resources() {
    }

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    /**
     * Returns the live list; adding to it changes what gets marshalled.
     */
    public List<Resource> getResourceList() {
        return resourceList;
    }

    public void setResourceList(List<Resource> resourceList) {
        this.resourceList = resourceList;
    }

    @Override
    public String toString() {
        return "Resources [operation=" + operation + ", resourceList=" + resourceList + "]";
    }

}
