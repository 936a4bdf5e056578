/*
 * Implements the authorization client over Apache HttpClient. Each call builds a request naming
 * the application, subject and object, posts it as the form field "request" to the configured
 * address, and reads the response as UTF-8. authenticate builds the request from SignatureContent
 * and TrustServiceMessage with a random nonce, signs it when an application certificate is given,
 * and parses the reply into a message. authenticateString builds the same envelope by hand and
 * returns the reply unchanged. One HttpClient is built in the constructor and shared by all calls,
 * and every call releases its connection in finally.
 */
package com.brineza.middleware.toolkit.trustService.authorization.httpclient4.impl;

import com.brineza.bouncycastle.util.encoders.Base64;
import com.brineza.middleware.toolkit.trustService.authorization.AuthentificationClient;
import com.brineza.middleware.toolkit.trustService.authorization.support.vo.AuthenticationServiceRequest;
import com.brineza.middleware.toolkit.trustService.commons.data.SignatureContent;
import com.brineza.middleware.toolkit.trustService.commons.data.TrustServiceMessage;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.commons.util.ArrayUtil;
import com.brineza.middleware.toolkit.trustService.commons.util.CryptoUtil;
import com.brineza.middleware.toolkit.trustService.commons.util.HttpClient4Util;
import com.brineza.middleware.toolkit.trustService.commons.util.StringUtil;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.util.EntityUtils;

/**
 * 授权服务客户端验证接口实现
 */
public class AuthentificationClientImpl implements AuthentificationClient {
	
	/**
	 * remoteAddress can be replaced through its setter, while applicationID is fixed at
	 * construction and sent as the pepId.
	 */
	private String remoteAddress,applicationID;
	private HttpClient httpClient;
	
	/**
	 * All five numbers are passed unchanged to HttpClient4Util.buildHttpClient, which decides what
	 * they mean.
	 */
	public AuthentificationClientImpl(String remoteAddress, String applicationID,int requestconnectiontimeout, int connectiontimeout, int timeout,
									  int maxconnectios, int maxconnectiosperroute) {
		super();
		this.remoteAddress = remoteAddress;
		this.applicationID = applicationID;
		httpClient = HttpClient4Util.buildHttpClient(requestconnectiontimeout, connectiontimeout, timeout, maxconnectios, maxconnectiosperroute);
	}
	
	public AuthentificationClientImpl(String remoteAddress, String applicationID) {
		// Uses 30000, 3000 and 5000 for the three timeouts in parameter order, and 100 for both
		// the total and the per-route connection limits.
		this(remoteAddress, applicationID, 30000,3000, 5000, 100, 100);
	}
	
	@Override
	public TrustServiceMessage authenticate(String subjectNo, String objectNo){
		return this.authenticate(subjectNo, objectNo, null, null);
	}
	
	@Override
	public TrustServiceMessage authenticate(String subjectNo, String objectNo, byte[] appCert, byte[] authCert) {
		// An empty subject or object is rejected before any request is built or sent.
		if(StringUtil.isEmpty(subjectNo) || StringUtil.isEmpty(objectNo))
			throw new TrustServiceException("无效的参数");
		
		//构建服务接口请求内容对象并编码为字节数组
		AuthenticationServiceRequest request = new AuthenticationServiceRequest();
		request.setApplicationId(applicationID);
		request.setSubjectId(subjectNo);
		request.setObjectId(objectNo);
		SignatureContent s = new SignatureContent();
		s.setContent(new SignatureContent.Content(request));
		// A fresh random nonce is used for every call, so two requests for the same pair still
		// produce different content.
		s.setNonce(CryptoUtil.generateRandomBytes());
		
		TrustServiceMessage tsm = new TrustServiceMessage();
		// Type 0 marks an unsigned message. It becomes 1 only when appCert is non-empty, and in
		// that case the algorithm OID and signature are added as well.
		tsm.setType(0);
		tsm.setSignatureContent(s.toBytes("UTF-8"));
		
		//如果应用用户证书存在，则对请求内容签名
		if(!ArrayUtil.isEmpty(appCert)){
			tsm.setType(1);
			tsm.setSignAlgorithmOid(CryptoUtil.getSignAlgOid());
			// The PKCS#7 signature covers the already encoded signature content, so that content
			// must be set before this line runs.
			tsm.setSignature(CryptoUtil.signPKCS7(tsm.getSignatureContent(),appCert));
		}
		
		String paramValue = new String(tsm.toBytes("UTF-8"));
		
		HttpResponse response = null;
		HttpPost httppost = new HttpPost(remoteAddress);
		try {
			httppost.setEntity(HttpClient4Util.buildFormParam("request", paramValue));
			response = httpClient.execute(httppost);
			HttpEntity responseEntity = response.getEntity();
			
			//返回的encoding如果不是UTF-8，会有乱码
			String resp = EntityUtils.toString(responseEntity, "UTF-8");
			String xmlResp = resp;
			// 响应可能是base64编码的，解码失败时按原文处理
			try{
				// If the body decodes as Base64, the decoded UTF-8 text is parsed. If decoding
				// throws, the raw body is used as it came.
				xmlResp = new String(Base64.decode(resp),"UTF-8");
			}catch(Exception ex){
				xmlResp = resp;
			}
			
			TrustServiceMessage result = null;
			// 如果传递了认证证书，则使用认证证书构建响应消息
			if(!ArrayUtil.isEmpty(authCert)){
				result = new TrustServiceMessage(xmlResp.getBytes("UTF-8"), authCert);
			}else{
				result = new TrustServiceMessage(xmlResp);
			}
			return result;
		}catch(ConnectionPoolTimeoutException e){
			throw new TrustServiceException("从连接池获取连接超时，请检查连接池配置！", e);
		}catch(ConnectTimeoutException e){
			throw new TrustServiceException("连接超时，请检查授权服务系统是否可用！", e);
		}catch(Exception e){
			// Every other failure, including response parsing, is wrapped with its message
			// appended.
			throw new TrustServiceException("应用接入认证出错："+e.getMessage(), e);
		}finally{
			// Returns the pooled connection whether the call succeeded or threw, so the shared
			// pool is not exhausted.
			httppost.releaseConnection();
		}
	}

	@Override
	public String authenticateString(String subjectNo, String objectNo) {
		if(StringUtil.isEmpty(subjectNo) || StringUtil.isEmpty(objectNo))
			throw new TrustServiceException("无效的参数");
		
		HttpPost httppost = new HttpPost(remoteAddress);
		HttpResponse response = null;
		try {
			String paramValue = buildAuthRequest(subjectNo, objectNo);
			httppost.setEntity(HttpClient4Util.buildFormParam("request", paramValue));
			response = httpClient.execute(httppost);
			HttpEntity responseEntity = response.getEntity();
			String xmlResp = EntityUtils.toString(responseEntity, "UTF-8");
			
			return xmlResp;
		}catch(ConnectTimeoutException e){
			throw new TrustServiceException("连接超时，请检查授权服务系统是否可用！", e);
		}catch(Exception e){
			throw new TrustServiceException("应用接入认证出错："+e.getMessage(), e);
		}finally{
			httppost.releaseConnection();
		}
	}
	
	/**
	 * 构建授权服务请求
	 */
	private String buildAuthRequest(String subjectNo, String objectNo) throws UnsupportedEncodingException{
		StringBuilder inner = new StringBuilder("");
		// The nonce is left empty and the envelope below has type 0 with empty algorithm, key and
		// signature fields, so the request goes out unsigned.
		inner.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><signatureContent><nonce></nonce><content><request version=\"1.0\">");
		inner.append("<subjectId>"+escapeXml(subjectNo)+"</subjectId>");
		inner.append("<objectId>"+escapeXml(objectNo)+"</objectId>");
		inner.append("<pepId>"+escapeXml(applicationID)+"</pepId>");
		inner.append("</request></content></signatureContent>");
		
		StringBuilder wrapper = new StringBuilder("");
		wrapper.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><envelope version=\"1.0\"><type>0</type><signAlgOid></signAlgOid><encAlgOid></encAlgOid><symKey></symKey><signature></signature><signatureContent>");
		// The inner XML is encoded as UTF-8 and then as Base64, so its markup appears as plain
		// text inside the envelope's signatureContent element.
		wrapper.append(new String(Base64.encode(inner.toString().getBytes("UTF-8")),"UTF-8"));
		wrapper.append("</signatureContent></envelope>");
		
		return wrapper.toString();
	}
	
	/**
	 * 转义XML特殊字符
	 */
	private static String escapeXml(String value){
		// A null value is returned as null, which string concatenation then writes as the text
		// "null".
		if(value == null)
			return null;
		// The ampersand is replaced first so that entities created by later replacements are not
		// escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c".
		return value.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
	
	public String getRemoteAddress() {
		return remoteAddress;
	}

	/**
	 * Only later calls are affected, because each call reads this field when it creates its
	 * HttpPost.
	 */
	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}
}
