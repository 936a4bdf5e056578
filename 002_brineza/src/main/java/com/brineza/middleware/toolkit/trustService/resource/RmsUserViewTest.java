/*
 * Builds a User-type Resource by hand with eight properties, wraps it in RmsUserView, and prints
 * the view and then the Resource it returns, serialized to XML. Nothing is asserted, so the test
 * fails only if the view constructor, getResource or serialization throws; the printed output has
 * to be read by eye.
 */
package com.brineza.middleware.toolkit.trustService.resource;

import com.brineza.middleware.toolkit.trustService.commons.util.XmlUtilities;
import com.brineza.middleware.toolkit.trustService.resource.support.enums.ResourceTypeEnum;
import com.brineza.middleware.toolkit.trustService.resource.support.view.RmsUserView;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.Resource;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.ResourceProperty;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RmsUserViewTest {

    @Test
    public void test_RmsUserView() {
        Resource resouce = new Resource();
        resouce.setResourceType(ResourceTypeEnum.User.name());
        resouce.setNo("112531e4-da21-41c7-9ffd-6041ea032122");
        resouce.setRmsId("1xx2xx");
        resouce.setVersion("0");
        resouce.setName("测试用户");
        resouce.setSecondType("人员用户");
        resouce.setStatus(0);

        List<ResourceProperty> properties = new ArrayList<>();
        ResourceProperty property1 = new ResourceProperty();
        property1.setOid("1.2.156.10197.6.1.2.301.2.124");
        property1.setValue("非密");
        properties.add(property1);

        ResourceProperty property2 = new ResourceProperty();
        property2.setOid("1.2.156.10197.6.1.2.301.2.17");
        property2.setValue("调度");
        properties.add(property2);

        ResourceProperty property3 = new ResourceProperty();
        property3.setOid("1.2.156.10197.6.1.2.301.2.4");
        property3.setValue("男");
        properties.add(property3);

        ResourceProperty property4 = new ResourceProperty();
        property4.setOid("1.2.156.10197.6.1.2.301.2.107");
        property4.setValue("17680462-6544-4fa7-8f7e-20fff843d10b");

        properties.add(property4);

        // Same OID as the previous property with a different value, so the output shows whether
        // the view keeps both values or only one.
        ResourceProperty property0 = new ResourceProperty();
        property0.setOid("1.2.156.10197.6.1.2.301.2.107");
        property0.setValue("17680462-6544-4fa7-8f7e-20fff843d10c");
        properties.add(property0);

        ResourceProperty property5 = new ResourceProperty();
        property5.setOid("1.2.156.10197.6.1.2.301.2.81");
        property5.setValue("0");
        properties.add(property5);

        // The last two OIDs end in a non-numeric part, to show what the view does with properties
        // it may not map.
        ResourceProperty property6 = new ResourceProperty();
        property6.setOid("1.2.156.10197.6.1.2.301.2.xxx");
        property6.setValue("0");
        properties.add(property6);
        ResourceProperty property7 = new ResourceProperty();
        property7.setOid("1.2.156.10197.6.1.2.301.2.ttt");
        property7.setValue("123");
        properties.add(property7);
        resouce.setProperties(properties);

        // Printing the view and then the regenerated Resource lets the two be compared against the
        // eight properties set above.
        RmsUserView view=new RmsUserView(resouce);
        System.out.println(view);
        Resource re=view.getResource();
        System.out.println(XmlUtilities.serialize(re));

    }
}
