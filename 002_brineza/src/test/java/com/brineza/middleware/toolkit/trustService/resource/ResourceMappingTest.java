package com.brineza.middleware.toolkit.trustService.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brineza.middleware.toolkit.trustService.commons.data.SignatureContent;
import com.brineza.middleware.toolkit.trustService.commons.util.XmlUtilities;
import com.brineza.middleware.toolkit.trustService.resource.support.enums.ResourceTypeEnum;
import com.brineza.middleware.toolkit.trustService.resource.support.enums.UserPropertyEnum;
import com.brineza.middleware.toolkit.trustService.resource.support.view.RmsUserView;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.Operation;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.Resource;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.ResourceProperty;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ResourceMappingTest {

    private static ResourceProperty property(String oid, String value) {
        ResourceProperty property = new ResourceProperty();
        property.setOid(oid);
        property.setValue(value);
        return property;
    }

    private static Resource user() {
        Resource resource = new Resource();
        resource.setResourceType(ResourceTypeEnum.User.name());
        resource.setNo("112531e4-da21-41c7-9ffd-6041ea032122");
        resource.setRmsId("1xx2xx");
        resource.setName("测试用户");
        resource.setSecondType("人员用户");
        resource.setStatus(1);
        List<ResourceProperty> properties = new ArrayList<>();
        properties.add(property(UserPropertyEnum.GENDER.getCode(), "男"));
        properties.add(property(UserPropertyEnum.ORGNO.getCode(), "org-1"));
        properties.add(property(UserPropertyEnum.ORGNO.getCode(), "org-2"));
        properties.add(property("1.2.156.10197.6.1.2.301.2.xxx", "123"));
        resource.setProperties(properties);
        return resource;
    }

    /** RMS资源 -> 用户视图 -> getResource() -> XML -> 资源，值不变 */
    @Test
    public void userViewRoundTripsThroughXml() {
        RmsUserView view = new RmsUserView(user());
        assertEquals("男", view.getGender());
        assertEquals(Arrays.asList("org-1", "org-2"), view.getOrgNo());
        assertEquals(Collections.singletonMap("1.2.156.10197.6.1.2.301.2.xxx", "123"), view.getExtInfo());

        String xml = XmlUtilities.serialize(view.getResource());
        assertFalse(xml, xml.contains("oidDetail"));
        Resource back = XmlUtilities.deserialize(Resource.class, xml);
        assertEquals("User", back.getResourceType());
        assertEquals("112531e4-da21-41c7-9ffd-6041ea032122", back.getNo());
        assertEquals("1xx2xx", back.getRmsId());
        assertEquals("0", back.getVersion());
        assertEquals("测试用户", back.getName());
        assertEquals("人员用户", back.getSecondType());
        assertEquals(1, back.getStatus());
        RmsUserView again = new RmsUserView(back);
        assertEquals(view.toString(), again.toString());
    }

    /** 资源注册/推送报文的签名内容：Resources 经 SignatureContent 序列化再解析 */
    @Test
    public void resourcesSurviveSignatureContent() {
        Operation operation = new Operation();
        operation.setRequestType("push");
        Resources resources = new Resources();
        resources.setOperation(operation);
        resources.setResourceList(Collections.singletonList(user()));
        SignatureContent content = new SignatureContent();
        content.setContent(new SignatureContent.Content(resources));

        Resources back = new SignatureContent(content.toBytes("UTF-8")).getContent().getResources();
        assertEquals("push", back.getOperation().getRequestType());
        assertEquals(1, back.getResourceList().size());
        Resource resource = back.getResourceList().get(0);
        assertEquals("测试用户", resource.getName());
        assertEquals(4, resource.getProperties().size());
        assertEquals("org-2", resource.getProperties().get(2).getValue());
        assertEquals(UserPropertyEnum.ORGNO.getCode(), resource.getProperties().get(2).getOid());
    }
}
