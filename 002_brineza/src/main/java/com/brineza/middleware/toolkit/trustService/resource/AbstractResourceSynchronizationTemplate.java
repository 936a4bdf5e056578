/*
 * Receives a resource push over HTTP, sorts the resources by type, hands them to a subclass to
 * persist, and writes back a TrustServiceMessage reply. The four-argument saveResource drives the
 * flow. paraseToCommonResourceList parses the "request" parameter, using rmsCert when given.
 * paraseToRmsResourceViews fills a map keyed by type name, resourcesPersistence stores it, and
 * buildResponseMsg serializes the outcome, signing it when appCert is given. Failures in parsing,
 * sorting and persistence are recorded in one shared TrustServiceResponse as status 1 with a
 * reason instead of being thrown to the caller.
 */
package com.brineza.middleware.toolkit.trustService.resource;

import com.brineza.middleware.toolkit.trustService.authorization.support.vo.Permission;
import com.brineza.middleware.toolkit.trustService.commons.data.SignatureContent;
import com.brineza.middleware.toolkit.trustService.commons.data.TrustServiceMessage;
import com.brineza.middleware.toolkit.trustService.commons.data.TrustServiceResponse;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.commons.util.CryptoUtil;
import com.brineza.middleware.toolkit.trustService.resource.support.enums.ResourceTypeEnum;
import com.brineza.middleware.toolkit.trustService.resource.support.view.RmsApplicationView;
import com.brineza.middleware.toolkit.trustService.resource.support.view.RmsNetworkView;
import com.brineza.middleware.toolkit.trustService.resource.support.view.RmsOrganizationView;
import com.brineza.middleware.toolkit.trustService.resource.support.view.RmsUserView;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.Resource;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.Resources;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractResourceSynchronizationTemplate {

    /** 保存RMS资源
     */
    @Deprecated
    public final void saveResource(HttpServletRequest request
            , HttpServletResponse response) {
        // Same as the full overload with no certificates: the push is parsed without rmsCert and
        // the reply goes out unsigned.
        saveResource(request, response, null);
    }

    /**保存RMS资源（带签名校验）
     */
    @Deprecated
    public final void saveResource(HttpServletRequest request, HttpServletResponse response, byte[] rmsCert) {
        saveResource(request, response, rmsCert, null);
    }


    /**解析请求的Resources
     */
    private Resources paraseToCommonResourceList(HttpServletRequest request
            , byte[] rmsCert, TrustServiceResponse tsResponse) {//接推送数据

        // Failure is signalled by setting status 1 with a reason and returning null; saveResource
        // checks the status, not the return value.
        String requestParam = request.getParameter("request");
        if (requestParam == null || requestParam.length() == 0) {
            tsResponse.setStatus(1);
            tsResponse.setFailReason("推送数据为空！");
            return null;
        }
        try {
            TrustServiceMessage tsm = null;
            if (rmsCert != null && rmsCert.length != 0) {
                // With a service certificate the raw parameter bytes are parsed together with it;
                // otherwise the XML text is parsed on its own.
                tsm = new TrustServiceMessage(requestParam.getBytes(), rmsCert);
            } else {
                tsm = new TrustServiceMessage(requestParam);
            }
            SignatureContent sc = new SignatureContent(tsm.getSignatureContent());
            return sc.getContent().getResources();
        } catch (Exception e) {
            tsResponse.setStatus(1);
            tsResponse.setFailReason("消息接受失败及原因:" + e.getMessage());
            return null;
        }
    }


    /**
     * Checks run in a fixed order and the first match wins, so a resource accepted by
     * RmsUserView.support never reaches the later checks. For example, one User resource and two
     * of an unrecognised type yield a User list of size 1, an Other list of size 2 and four empty
     * lists. A null or empty input returns before any key is added.
     */
    protected void paraseToRmsResourceViews(List<Resource> resourceList, TrustServiceResponse tsResponse, Map<String, Object> resourceMap) {

        if (resourceList == null || resourceList.size() == 0) {
            return;
        }
        List<RmsUserView> userViewList = new ArrayList<>(1);
        List<RmsOrganizationView> organViewList = new ArrayList<>(1);
        List<RmsApplicationView> appViewList = new ArrayList<>(1);
        List<RmsNetworkView> networkViewList = new ArrayList<>(1);

        List<Permission.Policy> informationList = new ArrayList<>(1);
        List<Resource> commonResourceList = new ArrayList<>(1);

        for (Resource resource : resourceList) {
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
            } else if (ResourceTypeEnum.Information.name().equalsIgnoreCase(resource.getResourceType())) {
                // Information resources carry a Permission in their signature content; its
                // policies, not the resource itself, are collected.
                Permission permission = new Permission(resource.getSignatureContent());
                informationList.addAll(permission.getContent());
            } else {
                commonResourceList.add(resource);
            }
        }
        // For non-empty input all six type keys are put, even with empty lists, so each is present
        // for resourcesPersistence.
        resourceMap.put(ResourceTypeEnum.User.name(), userViewList);
        resourceMap.put(ResourceTypeEnum.Organization.name(), organViewList);
        resourceMap.put(ResourceTypeEnum.Application.name(), appViewList);
        resourceMap.put(ResourceTypeEnum.Network.name(), networkViewList);
        resourceMap.put(ResourceTypeEnum.Information.name(), informationList);
        resourceMap.put(ResourceTypeEnum.Other.name(), commonResourceList);
    }


    /**
     * The write in finally runs whatever stage the message reached, so a reply is attempted even
     * when building it fails part way.
     */
    private void buildResponseMsg(HttpServletResponse response, TrustServiceResponse tsResponse, byte[] appCert) {
        TrustServiceMessage tsrResponseMsg = new TrustServiceMessage();
        try {
            SignatureContent sigResponse=new SignatureContent();
            sigResponse.setContent(new SignatureContent.Content(tsResponse));
            sigResponse.setNonce(CryptoUtil.generateRandomBytes());
            byte[] signatureContent=sigResponse.toBytes("UTF-8");
            //设置报文签名内容
            tsrResponseMsg.setSignatureContent(signatureContent);
            //设置签名
            try{
                // Any failure while signing, including an Error, leaves the reply unsigned as type
                // 0 instead of aborting it.
                if(appCert != null && appCert.length > 0){
                    tsrResponseMsg.setType(1);
                    byte[] signature=CryptoUtil.signPKCS7(signatureContent, appCert);
                    tsrResponseMsg.setSignature(signature);
                    tsrResponseMsg.setSignAlgorithmOid(CryptoUtil.getSignAlgOid());
                }else{
                    tsrResponseMsg.setType(0);
                }
            }catch(Throwable e){
                tsrResponseMsg.setType(0);
            }
        } catch (Exception e) {
            // This exception propagates only after the finally block below has written the partly
            // built message.
            throw new TrustServiceException("发送资源系统反馈信息出错！" + e.getMessage());
        }finally {
            try {
                String responseEnvelope = new String(tsrResponseMsg.toBytes("UTF-8"));
                PrintWriter printWriter = response.getWriter();
                printWriter.write(responseEnvelope);
                printWriter.flush();
                printWriter.close();
            } catch (IOException e) {
                // Write failures are printed and swallowed, so the caller never sees them.
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the type lists plus the "requestType" entry. Returning false marks the reply as
     * failed, and the subclass may set the reason on the response it is given.
     */
    protected abstract boolean resourcesPersistence(Map<String, Object> resourceMap, TrustServiceResponse response);

    public final void saveResource(HttpServletRequest request
            , HttpServletResponse response, byte[] rmsCert, byte[] appCert) {
        Map<String, Object> resourceMap = new HashMap<>();
        TrustServiceResponse tsResponse = new TrustServiceResponse();
        try {
            Resources resources = paraseToCommonResourceList(request, rmsCert, tsResponse);
            // Status 0 here means parsing recorded no failure.
            if (tsResponse.getStatus() == 0) {
                String requestType = resources.getOperation().getRequestType();
                resourceMap.put("requestType", requestType);
                List<Resource> resourceList = resources.getResourceList();
                if (resourceList == null || resourceList.size() <= 0) {
                    tsResponse.setStatus(1);
                    tsResponse.setFailReason("推送的资源数据为空！");
                } else {
                    paraseToRmsResourceViews(resourceList, tsResponse, resourceMap);
                    boolean result = resourcesPersistence(resourceMap, tsResponse);
                    // The persistence result overrides the status, while any fail reason the
                    // subclass set is kept.
                    if (result) {
                        tsResponse.setStatus(0);
                    } else {
                        tsResponse.setStatus(1);
                    }
                }
            }
        } catch (Throwable e) {
            tsResponse.setStatus(1);
            tsResponse.setFailReason(e.getMessage());
            // Any Throwable, such as a runtime failure in a view constructor or the subclass,
            // becomes status 1 with its message; the finally block still sends that reply.
            return;
        } finally {
            buildResponseMsg(response, tsResponse, appCert);
        }
    }
}
