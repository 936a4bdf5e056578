/*
 * Talks to the identity authentication service over SOAP 1.2. It posts hand-built envelopes with
 * an HttpClient 4 client and cuts each answer out of the raw response text by tag position,
 * without an XML parser. The address and the client come in through the setters, and both must be
 * set before a remote call; a blank address throws before any request is made. generatorChallenge
 * fetches a challenge string. verifyIdentityTicket sends that challenge with a ticket, decodes the
 * returned result when it is Base64, and can check the service's signature over it. Certificate
 * verification is not offered over this protocol and always throws.
 */
package com.brineza.middleware.toolkit.trustService.identity.httpclient4.impl;

import com.brineza.bouncycastle.util.encoders.Base64;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.commons.util.CryptoUtil;
import com.brineza.middleware.toolkit.trustService.commons.util.HttpClient4Util;
import com.brineza.middleware.toolkit.trustService.commons.util.StringUtil;
import com.brineza.middleware.toolkit.trustService.commons.util.XmlUtilities;
import com.brineza.middleware.toolkit.trustService.identity.httpclient4.IdentityServiceClient;
import com.brineza.middleware.toolkit.trustService.identity.support.vo.VerifyIdentityCertResult;
import com.brineza.middleware.toolkit.trustService.identity.support.vo.VerifyIdentityTicketResult;
import com.brineza.middleware.toolkit.trustService.identity.support.vo.VerifyMiddleResult;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;

/**
 * 调服务方式-使用webservice协议访问
 */
class IdentityWebserviceClientImpl implements IdentityServiceClient{
	
	/**
	 * Endpoint the envelopes are posted to, used as is with no path added. It is set through
	 * setRemoteAddress and checked for blank before each post.
	 */
	private String wsAddress;
	
	/**
	 * Injected client used for every post. This class never creates one, so setHttpClient has to
	 * run before any remote call.
	 */
	private HttpClient httpClient;
	
	@Override
	public String generatorChallenge() {
		if(StringUtil.isNullOrBlank(wsAddress)){
			throw new TrustServiceException("身份认证服务地址为空！");
		}
		String paramValue = buildRequestParam();
		
		String challengeNum = "";
		
		HttpResponse response = null;

		HttpPost httppost = new HttpPost(wsAddress);
		
		try {
			//封装请求参数
			httppost.setEntity(HttpClient4Util.buildInputStreamEntityParam(paramValue));
			
			//执行调用请求
			response = httpClient.execute(httppost);
			
			HttpEntity responseEntity = response.getEntity();
			String responseBodyAsString = EntityUtils.toString(responseEntity, "UTF-8");
			
			// The ns1-prefixed tag is tried first, then the bare one. For a body containing
			// <ns1:return>abc</ns1:return>, start moves past the 12-character opening tag and end
			// lands on the closing tag, giving abc. If neither tag is present, start and end both
			// stay 0 and the challenge comes back as an empty string.
			int start = 0;
			int end = 0;
			if(responseBodyAsString.contains("<ns1:return>")){
				start =responseBodyAsString.indexOf("<ns1:return>");
				start += "<ns1:return>".length();
				end = responseBodyAsString.indexOf("</ns1:return>");
			}else if(responseBodyAsString.contains("<return>")){
				start =responseBodyAsString.indexOf("<return>");
				start += "<return>".length();
				end = responseBodyAsString.indexOf("</return>");
			}
			
			// If an opening tag is found but no closing tag, end is -1. substring then throws, and
			// the general catch below rewraps that as a challenge error.
			challengeNum = responseBodyAsString.substring(start, end);
		} catch (ConnectTimeoutException e) {
			// Connect timeouts get their own message. This catch has to stay ahead of the catch of
			// Exception, which would otherwise take them.
			throw new TrustServiceException("连接超时，请检查身份认证服务是否可用！",e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new TrustServiceException("获取随机数出错："+e.getMessage(),e);
		}finally{
			// Runs on success and on failure alike, so the connection goes back to the shared
			// client after every call.
			httppost.releaseConnection();
		}
		
		return challengeNum;
	}

	@Override
	public VerifyMiddleResult verifyIdentityTicket(String challenge, String identityTicket,
			String appServerID) {
		// Delegates with signature checking turned off.
		return verifyIdentityTicket(challenge,identityTicket,appServerID,false);
	}

	@Override
	public VerifyMiddleResult verifyIdentityTicket(String challenge,
			String identityTicket, String appServerID,
			boolean isVerifySignature) {
		
		if(StringUtil.isNullOrBlank(wsAddress)){
			throw new TrustServiceException("身份认证服务地址为空！");
		}
		
		// Created up front so that the empty-input return and the failure catch can both hand back
		// a result with status -1 instead of throwing.
		VerifyMiddleResult result = new VerifyMiddleResult();
		
		// Only challenge and ticket are checked here. appServerID goes to the request builder
		// unchecked.
		if(null == challenge || 0 == challenge.length() || null ==identityTicket || 0 == identityTicket.length()){
			result.setVerifyStatus(-1);
			result.setError("参数不合法，挑战数/票据为空！");
			return result;
		}
		
		//封装ws请求正文
		String paramValue = buildRequestParam(challenge, identityTicket, appServerID);
		
		
		HttpResponse response = null;

		HttpPost httppost = new HttpPost(wsAddress);
		
		try {
			//封装请求参数
			httppost.setEntity(HttpClient4Util.buildInputStreamEntityParam(paramValue));
			
			//执行调用请求
			response = httpClient.execute(httppost);
			
			HttpEntity responseEntity = response.getEntity();
			String responseBodyAsString = EntityUtils.toString(responseEntity, "UTF-8");
			
			// Result, signature and error are each extracted on their own, and a tag that is
			// absent leaves that field unset. Only the result text is HTML-unescaped before it is
			// stored; signature and error are kept exactly as they appear in the body.
			int start = 0;
			int end = 0;
			if(responseBodyAsString.contains("<ns1:result>")){
				start =responseBodyAsString.indexOf("<ns1:result>");
				start += "<ns1:return>".length();
				end = responseBodyAsString.indexOf("</ns1:result>");
				result.setResult(StringEscapeUtils.unescapeHtml(responseBodyAsString.substring(start, end)));
			}
			if(responseBodyAsString.contains("<ns1:signature>")){
				start =responseBodyAsString.indexOf("<ns1:signature>");
				start += "<ns1:signature>".length();
				end = responseBodyAsString.indexOf("</ns1:signature>");
				result.setSignature(responseBodyAsString.substring(start, end));
			}
			if(responseBodyAsString.contains("<ns1:error>")){
				start =responseBodyAsString.indexOf("<ns1:error>");
				start += "<ns1:error>".length();
				end = responseBodyAsString.indexOf("</ns1:error>");
				result.setError(responseBodyAsString.substring(start, end));
			}
			
			// An empty or absent result ends the call with status -1. Any error text the service
			// sent is kept after the prefix.
			if(null == result || null == result.getResult() || 0 == result.getResult().length()){
				result.setVerifyStatus(-1);
				result.setError("返回验证结果空："+result.getError());
				return result;
			}

			/***************** 解码处理********************/
			//通过尝试base64解码，如果能解码，则说明是base64密文
			String xmlResult = result.getResult();
			// Base64 decoding is only attempted here. If decoding or the UTF-8 conversion throws,
			// the original text is kept, and the call goes on with it.
			try {
				xmlResult = new String(Base64.decode(result.getResult()),"UTF-8");
			} catch (Exception e) {
				xmlResult = result.getResult();
			}
			result.setResult(xmlResult);
			
			//判定是否需要验签
			if(isVerifySignature && null != result.getResult()){
				// The decoded result is parsed only to reach the certificate in asinfo. If asinfo
				// is missing, no check runs and both status fields stay unset.
				VerifyIdentityTicketResult vitr = XmlUtilities.deserialize(VerifyIdentityTicketResult.class, result.getResult());
				if(null != vitr && null != vitr.getAsinfo()){
					//获取认证服务证书
					byte[] cert = vitr.getAsinfo().getCert();
					boolean signflag = false;
					//验签
					try {
						// The signature is checked over the UTF-8 bytes of the decoded result,
						// with the signature text Base64-decoded first. Any exception during
						// decoding or verification counts as a failed check.
						signflag = CryptoUtil.verifySignature(cert, result.getResult().getBytes("UTF-8"), Base64.decode(result.getSignature()));
					} catch (Exception e) {
						signflag = false;
					}
					
					// This is the only place that sets verifyStatus to 0. When signature checking
					// is off, a successful call returns with verifyStatus never set.
					if(signflag){
						result.setVerifyStatus(0);
						result.setVerifySignStatus(0);
					}else{
						result.setVerifyStatus(-1);
						result.setVerifySignStatus(-1);
						result.setError("验签失败");
					}
				}
				
			}
		} catch (ConnectTimeoutException e) {
			throw new TrustServiceException("连接超时，请检查身份认证服务是否可用！",e);
		} catch (Exception e) {
			System.out.println("验证票据出错[challenge="+challenge+",identityTicket="+identityTicket+"]："+e.getMessage());
			e.printStackTrace();
			// Every error except a connect timeout is returned as a result with status -1 instead
			// of being thrown.
			result.setVerifyStatus(-1);
			result.setError("验证票据出错："+e.getMessage());
			return result;
		}finally{
			httppost.releaseConnection();
		}
		
		return result;
	}

	@Override
	public VerifyIdentityCertResult verifyCert(byte[] cert) {
		return verifyCert(cert,false);
	}

	@Override
	public VerifyIdentityCertResult verifyCert(byte[] cert,
			boolean isVerifySignature) {
		// Both verifyCert overloads end up here, so this client cannot be used for certificate
		// checks.
		throw new TrustServiceException("接口地址错误，本接口不支持webservice协议！");
	}
	
	/**
	 * 封装ws请求正文
	 * @return
	 */
	private String buildRequestParam(){
		//ws参数
		String ns = "urn:verifyService"; 
		
		// Builds the challenge request: a SOAP 1.2 envelope whose body is an empty
		// GeneratorChallenge element in the urn:verifyService namespace.
		StringBuffer soapRequestData = new StringBuffer(); 
		soapRequestData.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>"); 
		soapRequestData.append("<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\">");
		soapRequestData.append("<env:Body>");
		//parameter list
		soapRequestData.append("<tns:GeneratorChallenge xmlns:tns="+"\""+ns+"\""+">");
		soapRequestData.append("</tns:GeneratorChallenge>");
		soapRequestData.append("</env:Body>");
		soapRequestData.append("</env:Envelope>"); 
		
		return soapRequestData.toString();
	}
	
	
	/**
	 * 封装ws请求正文
	 * @return
	 */
	private String buildRequestParam(String challenge, String identityTicket, String appServerID){
		//ws参数
		String ns = "urn:verifyService"; 
		
		StringBuffer soapRequestData = new StringBuffer(); 
		soapRequestData.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>"); 
		soapRequestData.append("<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\">");
		soapRequestData.append("<env:Body>");
		//parameter list
		soapRequestData.append("<tns:VerifyIdentityTicket xmlns:tns="+"\""+ns+"\""+">");
		// Each argument is XML-escaped, so characters such as < or & in a ticket cannot break the
		// envelope's structure.
		soapRequestData.append("<challenge>"+StringEscapeUtils.escapeXml(challenge)+"</challenge>");
		soapRequestData.append("<identityTicket>"+StringEscapeUtils.escapeXml(identityTicket)+"</identityTicket>");
		soapRequestData.append("<appServerID>"+StringEscapeUtils.escapeXml(appServerID)+"</appServerID>");
		soapRequestData.append("</tns:VerifyIdentityTicket>");
		soapRequestData.append("</env:Body>");
		soapRequestData.append("</env:Envelope>"); 
		
		return soapRequestData.toString();
	}

	@Override
	public String getRemoteAddress() {
		return wsAddress;
	}

	@Override
	public void setRemoteAddress(String remoteAddress) {
		// Stored as given. Unlike the plain HTTP client, no operation path is appended to it
		// later.
		this.wsAddress = remoteAddress;
	}

	@Override
	public HttpClient getHttpClient() {
		return httpClient;
	}

	@Override
	public void setHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
	}
	/**
	 * 单例方式，内部类SingletonHolder负责持有实例
	 * 首次调用本方法时会加载内部类SingletonHolder 从而构造初始化单例
	 * @return
	 */
	public static final IdentityWebserviceClientImpl getInstance(){
		// The shared instance starts with no address and no client, so callers must set both
		// before using it.
		return SingletonHolder.INSTANCE;
	}
	
	private static class SingletonHolder{
		private static final IdentityWebserviceClientImpl INSTANCE = new IdentityWebserviceClientImpl();
	}
	
	/**
	 * The constructor is package-private, so code in this package can build instances besides the
	 * shared one.
	 */
	IdentityWebserviceClientImpl(){}
}
