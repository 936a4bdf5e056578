/*
 * Picks a transport for the identity service from the address and forwards every interface call to
 * it. An address ending in "8000" gets the web-service client; anything else, including null or
 * blank, gets the HTTP POST client. The constructor then hands the address to the chosen client
 * and builds a pooled HttpClient for it. The address getter and setter and the HttpClient getter
 * and setter all read and write the delegate's state.
 */
package com.brineza.middleware.toolkit.trustService.identity.httpclient4.impl;

import com.brineza.middleware.toolkit.trustService.commons.util.HttpClient4Util;
import com.brineza.middleware.toolkit.trustService.commons.util.StringUtil;
import com.brineza.middleware.toolkit.trustService.identity.httpclient4.IdentityServiceClient;
import com.brineza.middleware.toolkit.trustService.identity.support.vo.VerifyIdentityCertResult;
import com.brineza.middleware.toolkit.trustService.identity.support.vo.VerifyMiddleResult;

import org.apache.http.client.HttpClient;

public class IdentityServiceClientImpl implements IdentityServiceClient{

    /**
     * Matched with endsWith on the whole address, so anything after the port, such as a trailing
     * slash or a path, selects the HTTP POST client instead.
     */
    private String IDENTITY_WEBSERVIVE_PORT = "8000";
    private IdentityServiceClient client;
    /**
     * Holds the client built in the constructor; setHttpClient changes only the delegate's client,
     * so this field can later differ from what getHttpClient returns.
     */
    private HttpClient httpClient;

    public IdentityServiceClientImpl(String remoteAddress){
        // Defaults in parameter order: request-connection timeout 30000, connection timeout 3000,
        // timeout 5000, 200 connections in total and 100 per route, in whatever units
        // HttpClient4Util uses.
        this(remoteAddress,
                30000,
                3000,
                5000,
                200,
                100);
    }

    public IdentityServiceClientImpl(String remoteAddress,
                                     int requestconnectiontimeout,
                                     int connectiontimeout,
                                     int timeout,
                                     int maxconnectios,
                                     int maxconnectiosperroute) {
        if (StringUtil.isNotNullAndBlank(remoteAddress) && remoteAddress.endsWith(IDENTITY_WEBSERVIVE_PORT)) {
            client = new IdentityWebserviceClientImpl();
        }else{
            // A fresh instance rather than the shared singleton, so each wrapper keeps its own
            // address and client.
            client = new IdentityHttppostClientImpl();
        }
        // The delegate receives the address here and its HttpClient only at the end; both must be
        // in place before any request reaches it.
        setRemoteAddress(remoteAddress);
        httpClient = HttpClient4Util.buildHttpClient(
                requestconnectiontimeout,
                connectiontimeout,
                timeout,
                maxconnectios,
                maxconnectiosperroute);
        client.setHttpClient(httpClient);
    }

    @Override
    public String generatorChallenge() {
        return client.generatorChallenge();
    }

    @Override
    public VerifyMiddleResult verifyIdentityTicket(String challenge, String identityTicket, String appServerID) {
        return client.verifyIdentityTicket(challenge,identityTicket,appServerID);
    }

    @Override
    public VerifyMiddleResult verifyIdentityTicket(String challenge, String identityTicket, String appServerID, boolean isVerifySignature) {
        return client.verifyIdentityTicket(challenge,identityTicket,appServerID,isVerifySignature);
    }

    @Override
    public VerifyIdentityCertResult verifyCert(byte[] cert) {
        return client.verifyCert(cert);
    }

    @Override
    public VerifyIdentityCertResult verifyCert(byte[] cert, boolean isVerifySignature) {
        return client.verifyCert(cert,isVerifySignature);
    }

    @Override
    public void setRemoteAddress(String remoteAddress) {
         client.setRemoteAddress(remoteAddress);
    }

    @Override
    public String getRemoteAddress() {
        return client.getRemoteAddress();
    }

    @Override
    public HttpClient getHttpClient() {
        return client.getHttpClient();
    }

    @Override
    public void setHttpClient(HttpClient httpClient) {
        client.setHttpClient(httpClient);
    }
}
