/*
 * Builds an Organization-type Resource by hand with four properties, wraps it in
 * RmsOrganizationView, and prints the view and then the Resource it returns, serialized to XML.
 * Nothing is asserted, so the test passes unless construction or serialization throws.
 */
package com.brineza.middleware.toolkit.trustService.resource;

import com.brineza.middleware.toolkit.trustService.commons.util.XmlUtilities;
import com.brineza.middleware.toolkit.trustService.resource.support.enums.ResourceTypeEnum;
import com.brineza.middleware.toolkit.trustService.resource.support.view.RmsOrganizationView;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.Resource;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.ResourceProperty;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RmsOrganizationViewTest {

    @Test
    public void test_RmsUserView() {
        Resource resouce = new Resource();
        resouce.setResourceType(ResourceTypeEnum.Organization.name());
        resouce.setNo("112531e4-da21-41c7-9ffd-6041ea032122");
        resouce.setRmsId("1xx2xx");
        resouce.setVersion("0");
        resouce.setName("天府新区");
        resouce.setSecondType("组织架构");
        resouce.setStatus(0);
        List<ResourceProperty> properties = new ArrayList<>();
        ResourceProperty property1 = new ResourceProperty();
        property1.setOid("1.2.156.10197.6.1.2.301.2.81");
        property1.setValue("0");
        properties.add(property1);
        ResourceProperty property2 = new ResourceProperty();
        property2.setOid("1.2.156.10197.6.1.2.301.2.112");
        property2.setValue("0");

        properties.add(property2);
        // The last two properties have OIDs whose final part is not numeric, so the output shows
        // how the view treats such entries.
        ResourceProperty property6 = new ResourceProperty();
        property6.setOid("1.2.156.10197.6.1.2.301.2.xxx");
        property6.setValue("0");
        properties.add(property6);
        ResourceProperty property7 = new ResourceProperty();
        property7.setOid("1.2.156.10197.6.1.2.301.2.ttt");
        property7.setValue("123");
        properties.add(property7);


        resouce.setProperties(properties);

        RmsOrganizationView view=new RmsOrganizationView(resouce);
        System.out.println(view);
        // Comparing this XML with the four input properties is the manual check the test offers.
        Resource re=view.getResource();
        System.out.println(XmlUtilities.serialize(re));

    }
}
