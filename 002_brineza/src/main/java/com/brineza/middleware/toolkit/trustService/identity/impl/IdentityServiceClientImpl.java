/*
 * Wraps one of two identity-service client implementations behind the IdentityServiceClient
 * interface and forwards every call to it. The constructor picks the SOAP webservice client when
 * the address ends with the port string in IDENTITY_WEBSERVIVE_PORT, and the HTTP-post client
 * otherwise. It then hands that delegate the address and a newly built HttpClient. The address and
 * HttpClient getters and setters read and write the delegate's state rather than this class's
 * fields.
 */
package com.brineza.middleware.toolkit.trustService.identity.impl;

import com.brineza.middleware.toolkit.trustService.commons.util.HttpClient3Util;
import com.brineza.middleware.toolkit.trustService.commons.util.StringUtil;
import com.brineza.middleware.toolkit.trustService.identity.IdentityServiceClient;
import com.brineza.middleware.toolkit.trustService.identity.support.vo.VerifyIdentityCertResult;
import com.brineza.middleware.toolkit.trustService.identity.support.vo.VerifyMiddleResult;

import org.apache.commons.httpclient.HttpClient;

public class IdentityServiceClientImpl implements IdentityServiceClient {
	
	private IdentityServiceClient client;
	private HttpClient httpClient;
	private String IDENTITY_WEBSERVIVE_PORT = "8000";

	public IdentityServiceClientImpl(String remoteAddress) {
		// Defaults passed by position: request connection timeout 30000, connection timeout 3000,
		// timeout 5000, 200 connections in total and 100 per route.
		this(remoteAddress, 30000, 3000, 5000, 200, 100);
	}

	public IdentityServiceClientImpl(String remoteAddress, int requestconnectiontimeout, int connectiontimeout, int timeout, int maxconnectios, int maxconnectiosperroute) {
		if(StringUtil.isNotNullAndBlank(remoteAddress) && remoteAddress.endsWith(this.IDENTITY_WEBSERVIVE_PORT)){
			client = new IdentityWebserviceClientImpl();
		}else {
			client = new IdentityHttppostClientImpl();
		}
		// The delegate has to exist before the address and HttpClient can be stored on it, so the
		// choice of implementation comes first.
		setRemoteAddress(remoteAddress);
		httpClient = HttpClient3Util.buildHttpClient(requestconnectiontimeout, connectiontimeout,
			timeout, maxconnectios, maxconnectiosperroute);
		client.setHttpClient(httpClient);
	}

	public String generatorChallenge() {
		return client.generatorChallenge();
	}

	public VerifyMiddleResult verifyIdentityTicket(String challenge, String identityTicket, String appServerID) {
		return client.verifyIdentityTicket(challenge, identityTicket, appServerID);
	}

	public VerifyMiddleResult verifyIdentityTicket(String challenge, String identityTicket, String appServerID, boolean isVerifySignature) {
		return client.verifyIdentityTicket(challenge, identityTicket, appServerID, isVerifySignature);
	}

	public VerifyIdentityCertResult verifyCert(byte[] cert) {
		return client.verifyCert(cert);
	}

	public VerifyIdentityCertResult verifyCert(byte[] cert, boolean isVerifySignature) {
		return client.verifyCert(cert, isVerifySignature);
	}

	public void setRemoteAddress(String remoteAddress) {
		client.setRemoteAddress(remoteAddress);
	}

	public String getRemoteAddress() {
		return client.getRemoteAddress();
	}

	public void setHttpClient(HttpClient httpClient) {
		client.setHttpClient(httpClient);
	}

	public HttpClient getHttpClient() {
		return client.getHttpClient();
	}
	
}
