package com.brineza.middleware.toolkit.trustService.identity;

import com.brineza.middleware.toolkit.trustService.identity.support.vo.VerifyMiddleResult;

import org.apache.commons.httpclient.HttpClient;

/**
 * @ClassName IdentityServiceClient
 * 身份认证服务客户端接口
 */
public interface IdentityServiceClient extends CertVerifiable{

    /**
     * @Title: generatorChallenge
     * 发送随机数请求
     * @param @return
     * @return String 挑战数
     */
    public String generatorChallenge();

    /**
     * 验证票据（挑战数，票据）
     */
    public VerifyMiddleResult verifyIdentityTicket(String challenge, String identityTicket, String appServerID);

    /**
     * 验证票据（挑战数，票据,是否验签[重要接口建议验签,]）
     */
    public VerifyMiddleResult verifyIdentityTicket(String challenge, String identityTicket, String appServerID, boolean isVerifySignature);

    /**
     * @Title: setRemoteAddress
     * 设置用户认证服务地址
     * @param @param remoteAddress
     * @return void
     */
    public void setRemoteAddress(String remoteAddress);

    /**
     * 获得用户认证服务地址
     * @return
     */
    public String getRemoteAddress();

    /**
     * @Title: setHttpClient
     * 设置 http client 参数
     * @param @param httpClient
     * @return void
     */
    public void setHttpClient(HttpClient httpClient);

    /**
     * @Title: getHttpClient
     * @return HttpClient
     */
    public HttpClient getHttpClient();
}
