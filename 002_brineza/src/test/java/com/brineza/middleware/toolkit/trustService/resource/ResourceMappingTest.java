package com.brineza.middleware.toolkit.trustService.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brineza.middleware.toolkit.trustService.commons.data.SignatureContent;
import com.brineza.middleware.toolkit.trustService.commons.util.XmlUtilities;
import com.brineza.middleware.toolkit.trustService.resource.support.enums.ApplicationPropertyEnum;
import com.brineza.middleware.toolkit.trustService.resource.support.enums.NetworkPropertyEnum;
import com.brineza.middleware.toolkit.trustService.resource.support.enums.OrganizationPropertyEnum;
import com.brineza.middleware.toolkit.trustService.resource.support.enums.ResourceTypeEnum;
import com.brineza.middleware.toolkit.trustService.resource.support.enums.UserPropertyEnum;
import com.brineza.middleware.toolkit.trustService.resource.support.view.RmsApplicationView;
import com.brineza.middleware.toolkit.trustService.resource.support.view.RmsNetworkView;
import com.brineza.middleware.toolkit.trustService.resource.support.view.RmsOrganizationView;
import com.brineza.middleware.toolkit.trustService.resource.support.view.RmsUserView;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.Operation;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.Resource;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.ResourceProperty;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

    private static Resource resource(ResourceTypeEnum type, String secondType, ResourceProperty... properties) {
        Resource resource = new Resource();
        resource.setResourceType(type.name());
        resource.setNo(type.name() + "-1");
        resource.setRmsId("rms-1");
        resource.setName("名称-" + type.name());
        resource.setSecondType(secondType);
        resource.setStatus(2);
        resource.setProperties(new ArrayList<>(Arrays.asList(properties)));
        return resource;
    }

    private static Set<String> properties(Resource resource) {
        Set<String> set = new HashSet<>();
        for (ResourceProperty property : resource.getProperties()) {
            set.add(property.getOid() + "=" + property.getValue());
        }
        return set;
    }

    /** 组织机构、应用、网络视图：资源 -> 视图 -> getResource()，属性(含多值与扩展属性)与视图都不变 */
    @Test
    public void viewsRoundTripThroughResource() {
        Resource org = resource(ResourceTypeEnum.Organization, "组织架构",
                property(OrganizationPropertyEnum.PARENTNO.getCode(), "org-0"),
                property(OrganizationPropertyEnum.TELEPHONENUMBER.getCode(), "010-1234"),
                property("1.2.156.10197.6.1.2.301.2.ttt", "x"));
        RmsOrganizationView orgView = new RmsOrganizationView(org);
        assertEquals("org-0", orgView.getParentNo());
        Resource orgBack = orgView.getResource();
        assertEquals(properties(org), properties(orgBack));
        assertEquals(orgView.toString(), new RmsOrganizationView(orgBack).toString());

        Resource app = resource(ResourceTypeEnum.Application, "业务应用",
                property(ApplicationPropertyEnum.IPADDRESS.getCode(), "127.0.0.1"),
                property(ApplicationPropertyEnum.PORT.getCode(), "8080"),
                property("1.2.156.10197.6.1.2.301.2.yyy", "y"));
        RmsApplicationView appView = new RmsApplicationView(app);
        assertEquals("8080", appView.getPort());
        Resource appBack = appView.getResource();
        assertEquals(properties(app), properties(appBack));
        assertEquals(appView.toString(), new RmsApplicationView(appBack).toString());

        Resource net = resource(ResourceTypeEnum.Network, "网络接入控制网关",
                property(NetworkPropertyEnum.PROTOCOL.getCode(), "TCP"),
                property(NetworkPropertyEnum.PROTOCOL.getCode(), "UDP"),
                property(NetworkPropertyEnum.TARGETORGNO.getCode(), "org-2"),
                property(NetworkPropertyEnum.IPSTART.getCode(), "127.0.0.1"),
                property(NetworkPropertyEnum.ARCHITECTURE.getCode(), "x86"),
                property("1.2.156.10197.6.1.2.301.2.zzz", "z"));
        RmsNetworkView netView = new RmsNetworkView(net);
        assertEquals(Arrays.asList("TCP", "UDP"), netView.getProtocol());
        Resource netBack = netView.getResource();
        assertEquals(properties(net), properties(netBack));
        assertEquals(netView.toString(), new RmsNetworkView(netBack).toString());

        for (Resource back : Arrays.asList(orgBack, appBack, netBack)) {
            assertEquals("rms-1", back.getRmsId());
            assertEquals(back.getResourceType() + "-1", back.getNo());
            assertEquals("名称-" + back.getResourceType(), back.getName());
            assertEquals(2, back.getStatus());
        }
        assertEquals("网络接入控制网关", netBack.getSecondType());
        assertFalse(RmsNetworkView.support(appBack) || RmsApplicationView.support(orgBack) || RmsOrganizationView.support(netBack));
    }
}
