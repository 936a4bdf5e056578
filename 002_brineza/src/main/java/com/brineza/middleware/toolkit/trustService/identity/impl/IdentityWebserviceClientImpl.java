/*
 * Talks to the identity service over SOAP 1.2 by posting hand-built XML envelopes through a
 * Commons HttpClient 3 instance. generatorChallenge fetches a challenge string.
 * verifyIdentityTicket sends the challenge, ticket and application server ID, then pulls result,
 * signature and error out of the reply by plain text search rather than XML parsing. The address
 * and HttpClient must be set before either call, and a blank address throws at once. Certificate
 * verification is refused under this protocol.
 */
package com.brineza.middleware.toolkit.trustService.identity.impl;

import com.brineza.bouncycastle.util.encoders.Base64;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.commons.util.CryptoUtil;
import com.brineza.middleware.toolkit.trustService.commons.util.FileUtilities;
import com.brineza.middleware.toolkit.trustService.commons.util.StringUtil;
import com.brineza.middleware.toolkit.trustService.commons.util.XmlUtilities;
import com.brineza.middleware.toolkit.trustService.identity.IdentityServiceClient;
import com.brineza.middleware.toolkit.trustService.identity.support.vo.VerifyIdentityCertResult;
import com.brineza.middleware.toolkit.trustService.identity.support.vo.VerifyIdentityTicketResult;
import com.brineza.middleware.toolkit.trustService.identity.support.vo.VerifyMiddleResult;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.lang.StringEscapeUtils;

class IdentityWebserviceClientImpl implements IdentityServiceClient {

	private String wsAddress;
	private HttpClient httpClient;

	/**SingletonHolder*/
	private static class SingletonHolder {
		/**单例对象*/
		private static final IdentityWebserviceClientImpl INSTANCE = new IdentityWebserviceClientImpl();
	}

	IdentityWebserviceClientImpl() {}

	public static final IdentityWebserviceClientImpl getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	public String generatorChallenge() {
		if (StringUtil.isNullOrBlank(wsAddress)) {
			throw new TrustServiceException("身份认证服务地址为空！");
		}
		String challenge = "";
		// The no-argument overload builds this envelope, which carries an empty GeneratorChallenge
		// element.
		byte[] byteArray = buildRequestParam().getBytes();// 请求参数转换为xml
		PostMethod postMethod = new PostMethod(wsAddress);// 得到请求配置
		RequestEntity requestEntity = new InputStreamRequestEntity(new ByteArrayInputStream(byteArray), byteArray.length, "application/soap+xml;charset=UTF-8");// 得到请求参数
		postMethod.setRequestEntity(requestEntity);// 设置请求参数
		InputStream is = null;
		try {
			httpClient.executeMethod(postMethod);// 执行请求
			is = postMethod.getResponseBodyAsStream();// 得到请求返回的结果
			String responseBodyAsString = FileUtilities.printInputStream(is);
			int start = 0;
			int end = 0;
			// The reply may use a namespaced ns1 return element or a bare one, and the namespaced
			// form is tried first. For "<ns1:return>abc</ns1:return>", start lands just past the
			// 12-character tag and the challenge is "abc". If neither tag is present, start and
			// end stay 0 and the challenge is empty. If the closing tag is missing, end is -1 and
			// substring throws, which surfaces as a TrustServiceException below.
			if(responseBodyAsString.contains("<ns1:return>")){
				start = responseBodyAsString.indexOf("<ns1:return>");
				start += "<ns1:return>".length();
				end = responseBodyAsString.indexOf("</ns1:return>");
			}else if(responseBodyAsString.contains("<return>")){
				start = responseBodyAsString.indexOf("<return>");
				start += "<return>".length();
				end = responseBodyAsString.indexOf("</return>");
			}
			challenge = responseBodyAsString.substring(start, end);
		} catch (ConnectTimeoutException e) {
			throw new TrustServiceException("连接超时，请检查身份认证服务是否可用！", e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new TrustServiceException("获取随机数出错：" + e.getMessage(), e);
		} finally {
			// Runs on success and on failure: the connection goes back to its manager, and every
			// idle connection is closed at once (idle time 0), so none stays pooled after the
			// call.
			postMethod.releaseConnection();
			httpClient.getHttpConnectionManager().closeIdleConnections(0L);
		}
		return challenge;
	}

	public VerifyMiddleResult verifyIdentityTicket(String challenge, String identityTicket, String appServerID) {
		return verifyIdentityTicket(challenge, identityTicket, appServerID, false);
	}

	public VerifyMiddleResult verifyIdentityTicket(String challenge, String identityTicket, String appServerID, boolean isVerifySignature) {
		if (StringUtil.isNullOrBlank(wsAddress)) {
			throw new TrustServiceException("身份认证服务地址为空！");
		}
		VerifyMiddleResult result = new VerifyMiddleResult();
		// An empty challenge or ticket returns status -1 without sending any request; appServerID
		// is not checked.
		if(challenge == null || challenge.length()==0 || identityTicket==null || identityTicket.length()==0){
			result.setVerifyStatus(-1);
			result.setError("参数不合法，挑战数/票据为空！");
			return result;
		}
		PostMethod postMethod = new PostMethod(wsAddress);
		InputStream is = null;
		try {
			byte[] byteArray = this.buildRequestParam(challenge, identityTicket, appServerID).getBytes();
			RequestEntity requestEntity = new InputStreamRequestEntity(new ByteArrayInputStream(byteArray), byteArray.length, "application/soap+xml;charset=UTF-8");
			postMethod.setRequestEntity(requestEntity);
			httpClient.executeMethod(postMethod);
			is = postMethod.getResponseBodyAsStream();
			String responseBodyAsString = FileUtilities.printInputStream(is);
			int start = 0;
			int end = 0;
			// Each field is found by the first occurrence of its opening and closing tags, and
			// fields whose tags are absent stay unset. The result text is HTML-unescaped because
			// the service sends the inner XML escaped inside the SOAP element.
			if(responseBodyAsString.contains("<ns1:result>")){
				start = responseBodyAsString.indexOf("<ns1:result>");
				start += "<ns1:return>".length();
				end = responseBodyAsString.indexOf("</ns1:result>");
				result.setResult(StringEscapeUtils.unescapeHtml(responseBodyAsString.substring(start, end)));//webservice需要转义
			}
			if(responseBodyAsString.contains("<ns1:signature>")){
				start = responseBodyAsString.indexOf("<ns1:signature>");
				start += "<ns1:signature>".length();
				end = responseBodyAsString.indexOf("</ns1:signature>");
				result.setSignature(responseBodyAsString.substring(start, end));
			}
			if(responseBodyAsString.contains("<ns1:error>")){
				start = responseBodyAsString.indexOf("<ns1:error>");
				start += "<ns1:error>".length();
				end = responseBodyAsString.indexOf("</ns1:error>");
				result.setError(responseBodyAsString.substring(start, end));
			}
			//如果返回result为空，直接返回错误信息
			if (result == null || result.getResult()==null || result.getResult().length()==0){
					result.setVerifyStatus(-1);
					result.setError("返回验证结果空："+result.getError());
					return result;
			}//Webservice 有可能是明文 ,也可能是base64编码的密文
			String xmlResult = result.getResult();
			//如果转码失败，则不是base64编码的字符串
			try {
				xmlResult = new String(com.brineza.bouncycastle.util.encoders.Base64.decode(result.getResult()),"UTF-8");
			}catch (Exception e){
				xmlResult = result.getResult();
			}
			result.setResult(xmlResult);
			boolean signflag = false;
			VerifyIdentityTicketResult vitr ;
			// Runs only when signature checking is requested. The XML is deserialized to reach the
			// certificate in asinfo, and that certificate checks the Base64-decoded signature
			// against the XML's UTF-8 bytes. Any exception during the check counts as failure. If
			// no asinfo is found, or checking is not requested, neither status is set here.
			if(isVerifySignature && result.getResult() != null){
				vitr = XmlUtilities.deserialize(VerifyIdentityTicketResult.class, result.getResult());
				if (vitr != null && vitr.getAsinfo() != null) {
					byte[] cert = vitr.getAsinfo().getCert();
					try {
						signflag = CryptoUtil.verifySignature(cert, result.getResult().getBytes("UTF-8"), com.brineza.bouncycastle.util.encoders.Base64.decode(result.getSignature()));
					} catch (Exception e) {
						signflag = false;
					}
					if (signflag) {
						result.setVerifyStatus(0);
						result.setVerifySignStatus(0);
					} else {
						result.setVerifyStatus(-1);
						result.setVerifySignStatus(-1);
						result.setError("验签失败");
					}
				}
			}
		} catch (ConnectTimeoutException e) {
			throw new TrustServiceException("连接超时，请检查身份认证服务是否可用！", e);
		} catch (Exception e) {
			System.out.println("验证票据出错[challenge=" + challenge + "]："
					+ e.getMessage());
			e.printStackTrace();
			result.setVerifyStatus(-1);
			result.setError("验证票据出错："+e.getMessage());
			return result;
		} finally {
			postMethod.releaseConnection();
			httpClient.getHttpConnectionManager().closeIdleConnections(0L);
		}
		return result;
	}

	@Override
	public VerifyIdentityCertResult verifyCert(byte[] cert) {
		return verifyCert(cert, false);
	}

	@Override
	public VerifyIdentityCertResult verifyCert(byte[] cert, boolean isVerifySignature) {
		// Always throws, because certificate checks are not offered over the webservice protocol;
		// callers need an address that selects the HTTP-post client.
		throw new TrustServiceException("接口地址错误，本接口不支持webservice协议！");
	}

	/**
	 * A parameterless SOAP 1.2 envelope in the urn:verifyService namespace, used only to request a
	 * challenge.
	 */
	private String buildRequestParam() {
		String ns = "urn:verifyService";
		StringBuffer soapRequestData = new StringBuffer();
		soapRequestData.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		soapRequestData.append("<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\">");
		soapRequestData.append("<env:Body>");
		soapRequestData.append("<tns:GeneratorChallenge xmlns:tns=\"" + ns + "\">");
		soapRequestData.append("</tns:GeneratorChallenge>");
		soapRequestData.append("</env:Body>");
		soapRequestData.append("</env:Envelope>");
		return soapRequestData.toString();

	}

	private String buildRequestParam(String challenge, String identityTicket, String appServerID) {
		String ns = "urn:verifyService";
		StringBuffer soapRequestData = new StringBuffer();
		soapRequestData.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		soapRequestData.append("<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\">");
		soapRequestData.append("<env:Body>");
		soapRequestData.append("<tns:VerifyIdentityTicket xmlns:tns=\"" + ns + "\">");
		// Each value is XML-escaped so characters such as < or & in a ticket cannot break the
		// envelope structure.
		soapRequestData.append("<challenge>" + StringEscapeUtils.escapeXml(challenge) + "</challenge>");
		soapRequestData.append("<identityTicket>" + StringEscapeUtils.escapeXml(identityTicket) + "</identityTicket>");
		soapRequestData.append("<appServerID>" + StringEscapeUtils.escapeXml(appServerID) + "</appServerID>");
		soapRequestData.append("</tns:VerifyIdentityTicket>");
		soapRequestData.append("</env:Body>");
		soapRequestData.append("</env:Envelope>");
		return soapRequestData.toString();

	}



	public String getRemoteAddress() {
		return wsAddress;
	}



	/**
	 * Stored as given; blankness is checked only when a request is made.
	 */
	public void setRemoteAddress(String remoteAddress) {
		this.wsAddress = remoteAddress;
	}



	public void setHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}
}
