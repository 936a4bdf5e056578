/*
 * Talks to the identity authentication service over plain HTTP POST using the Commons HttpClient
 * API, with a fixed path per operation appended to the base address. Each call builds its request
 * XML by hand, posts it, reads the whole body as a string and deserializes it with XmlUtilities
 * into a wrapper whose result field holds Base64-encoded XML. generatorChallenge returns the raw
 * body. verifyIdentityTicket and verifyCert decode the wrapped result, parse it again, and can
 * verify the service's signature with a certificate carried inside the response. The base address
 * and client are state set through the setters, and every remote call needs both.
 */
package com.brineza.middleware.toolkit.trustService.identity.impl;

import com.brineza.bouncycastle.util.encoders.Base64;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.commons.util.ArrayUtil;
import com.brineza.middleware.toolkit.trustService.commons.util.CryptoUtil;
import com.brineza.middleware.toolkit.trustService.commons.util.DateUtil;
import com.brineza.middleware.toolkit.trustService.commons.util.FileUtilities;
import com.brineza.middleware.toolkit.trustService.commons.util.StringUtil;
import com.brineza.middleware.toolkit.trustService.commons.util.XmlUtilities;
import com.brineza.middleware.toolkit.trustService.identity.IdentityServiceClient;
import com.brineza.middleware.toolkit.trustService.identity.support.vo.VerifyCertMiddleResult;
import com.brineza.middleware.toolkit.trustService.identity.support.vo.VerifyIdentityCertResult;
import com.brineza.middleware.toolkit.trustService.identity.support.vo.VerifyIdentityTicketResult;
import com.brineza.middleware.toolkit.trustService.identity.support.vo.VerifyMiddleResult;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.lang.StringEscapeUtils;

class IdentityHttppostClientImpl implements IdentityServiceClient{
	
	/**
	 * These paths are joined to httpAddress by plain string concatenation, so a base address that
	 * ends in a slash yields a doubled slash.
	 */
	private static final String CHALLENGE_URL ="/GeneratorChallenge";
	
	private static final String VERIFYTICKET_URL ="/VerifyIdentityTicket";
	
	private static final String VERIFYCERT_URL ="/CertVerify";
	
	
	/**
	 * Base address without any operation path. If it is blank, each of the three remote methods
	 * throws before building a request.
	 */
	private String httpAddress;
	
	/**
	 * Client shared by all calls. After each call its connection manager is used to close idle
	 * connections.
	 */
	private HttpClient httpClient;

	@Override
	public String generatorChallenge() {
		if(StringUtil.isNullOrBlank(httpAddress)){
			throw new TrustServiceException("身份认证服务地址为空！");
		}
		
		InputStream responseStream = null;
		
		// The challenge request carries no body. Whatever text FileUtilities reads from the
		// response is returned as the challenge.
		PostMethod postMethod = new PostMethod(httpAddress + CHALLENGE_URL);
		
		String challengeNum ="";
		
		try {
			httpClient.executeMethod(postMethod);
			responseStream = postMethod.getResponseBodyAsStream();
			challengeNum = FileUtilities.printInputStream(responseStream);
		} catch (ConnectTimeoutException e) {
			throw new TrustServiceException("连接超时，请检查身份认证服务是否可用！",e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new TrustServiceException("获取随机数出错："+e.getMessage(),e);
		}finally{
			// Runs on success and on failure alike. Passing 0 to closeIdleConnections treats any
			// idle time at all as expired.
			postMethod.releaseConnection();
			//关闭空闲连接，保留可重用的连接
			httpClient.getHttpConnectionManager().closeIdleConnections(0);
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
		
		if(StringUtil.isNullOrBlank(httpAddress)){
			throw new TrustServiceException("身份认证服务地址为空！");
		}
		
		// Created early so that the empty-input return and the catch below have an object to fill.
		// It is replaced by the deserialized response once one arrives; if parsing fails, this
		// original object is the one returned.
		VerifyMiddleResult result = new VerifyMiddleResult();
		
		if(null == challenge || 0 == challenge.length() || null ==identityTicket || 0 == identityTicket.length()){
			result.setVerifyStatus(-1);
			result.setError("参数不合法，挑战数/票据为空！");
			return result;
		}
		
		// For example, a base address ending in /auth posts to /auth/VerifyIdentityTicket.
		String verifyTicketUrl = httpAddress + VERIFYTICKET_URL;
		
		PostMethod postMethod = new PostMethod(verifyTicketUrl);
		
		//封装请求
		String requestXml = buildTicketVerifyRequestParam(challenge, identityTicket, appServerID);
		byte[] byteArray = requestXml.getBytes();
		// The byte array's length is passed as the content length, and the content type declares
		// SOAP XML in UTF-8.
		RequestEntity requestEntity= new InputStreamRequestEntity(new ByteArrayInputStream(byteArray),
				byteArray.length, "application/soap+xml;charset=UTF-8");
		postMethod.setRequestEntity(requestEntity);
		
		//请求响应
		InputStream responseStream = null;
		//响应报文
		String vitXml = "";
		try {
			httpClient.executeMethod(postMethod);
			responseStream = postMethod.getResponseBodyAsStream();
			vitXml = FileUtilities.printInputStream(responseStream);
			
			// An empty or whitespace-only body is turned into an exception, so the catch below
			// reports it as a result with status -1.
			if(null == vitXml || "".equals(vitXml.trim())){
				throw new Exception("到用户认证[url="+verifyTicketUrl+"]验证票据失败，无返回结果，请求原文为"+requestXml);
			}
			
			// This first parse only turns a parse failure into a message that carries the
			// offending XML. The next line parses again, and that second result is the one used.
			try {
				result = XmlUtilities.deserialize(VerifyMiddleResult.class, vitXml);
			} catch (Exception e) {
				throw new Exception("票据结果XML反序列化为POJO对象出错，XML="+vitXml);
			}
			
			result = XmlUtilities.deserialize(VerifyMiddleResult.class, vitXml);
			
			// If parsing returned null, a fresh result is made so that status and error can still
			// be set. The error message keeps whatever the service put in its own error field.
			if(null == result || null == result.getResult() || 0 == result.getResult().length()){
				if(null == result){
					result = new VerifyMiddleResult();
				}
				result.setVerifyStatus(-1);
				result.setError("返回验证结果空："+result.getError());
				return result;
			}

			//处理base64解码
			result.setResult(new String(Base64.decode(result.getResult()),"UTF-8"));
			
			//判定是否需要验签
			if(isVerifySignature && null != result.getResult()){
				// Unlike the webservice variant, the result here must be Base64: a decode failure
				// just above falls into the general catch as status -1. When checking is
				// requested, the decoded XML is parsed only to reach the certificate in asinfo.
				VerifyIdentityTicketResult vitr = XmlUtilities.deserialize(VerifyIdentityTicketResult.class, result.getResult());
				if(null != vitr && null != vitr.getAsinfo()){
					//获取认证服务证书
					byte[] cert = vitr.getAsinfo().getCert();
					boolean signflag = false;
					//验签
					try {
						// The signature is checked over the UTF-8 bytes of the decoded XML, with
						// the signature text Base64-decoded first. Any exception counts as a
						// failed check.
						signflag = CryptoUtil.verifySignature(cert, result.getResult().getBytes("UTF-8"), Base64.decode(result.getSignature()));
					} catch (Exception e) {
						signflag = false;
					}
					
					// A passing check sets only verifySignStatus to 0. verifyStatus keeps whatever
					// value the response carried.
					if(signflag){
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
			// Every error except a connect timeout, including the empty-body and parse errors
			// thrown above, is returned as status -1 instead of being thrown.
			result.setVerifyStatus(-1);
			result.setError("验证票据出错："+e.getMessage());
			return result;
		}finally{
			//release connection
			postMethod.releaseConnection();
			//关闭空闲连接，保留可重用的连接
			httpClient.getHttpConnectionManager().closeIdleConnections(0);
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
		// Unlike ticket verification, bad input here throws instead of returning a failed result.
		if(StringUtil.isNullOrBlank(httpAddress)){
			throw new TrustServiceException("身份认证服务地址为空！");
		}
		if(ArrayUtil.isEmpty(cert)){
			throw new TrustServiceException("参数不合法，证书为空！");
		}
		
		String verifyCertUrl = httpAddress + VERIFYCERT_URL;
		
		PostMethod postMethod = new PostMethod(verifyCertUrl);
		
		//封装请求
		String resultType = "1";
		String requestXml = buildCertVerifyRequestParam(cert,resultType);
		byte[] byteArray = requestXml.getBytes();
		RequestEntity requestEntity= new InputStreamRequestEntity(new ByteArrayInputStream(byteArray),
				byteArray.length, "application/soap+xml;charset=UTF-8");
		postMethod.setRequestEntity(requestEntity);
		
		//请求响应
		InputStream responseStream = null;
		//响应报文
		String vitXml = "";
		// Stays null when the wrapper or its result is missing, and is returned as null in that
		// case, so callers have to check for null.
		VerifyIdentityCertResult certVerifyResult = null;
		try {
			httpClient.executeMethod(postMethod);
			responseStream = postMethod.getResponseBodyAsStream();
			vitXml = FileUtilities.printInputStream(responseStream);
			
			VerifyCertMiddleResult result = XmlUtilities.deserialize(VerifyCertMiddleResult.class, vitXml);
			
			if(null == result || null == result.getResult()){
				return certVerifyResult;
			}

			//处理base64解码
			result.setResult(new String(Base64.decode(result.getResult()),"UTF-8"));
			// The response is unwrapped in layers. The wrapper's Base64 result decodes to
			// certificate-result XML, and the resultinfo inside that XML is itself Base64 XML,
			// which the next lines decode and parse into resultVo.
			certVerifyResult = XmlUtilities.deserialize(VerifyIdentityCertResult.class, result.getResult());
			
			//处理base64解码
			certVerifyResult.setResultinfo(new String(Base64.decode(certVerifyResult.getResultinfo()), "UTF-8"));
			//处理反序列化
			certVerifyResult.setResultVo(XmlUtilities.deserialize(VerifyIdentityCertResult.ResultInfo.class, certVerifyResult.getResultinfo()));
			
			//判定是否需要验签
			if(isVerifySignature && null != certVerifyResult.getSigndata()){
				
				//1、素材准备
				//签名值
				byte[] signer;
					// signdata is already bytes and is used directly as the signature, with no
					// Base64 decoding as in ticket verification.
					signer = certVerifyResult.getSigndata();
					
				VerifyIdentityCertResult.ResultInfo resultInfo = certVerifyResult.getResultVo();
				
				//2、签名认证服务证书
				if(!ArrayUtil.isEmpty(signer) && null != resultInfo.getVerifiercert()){
					//获取认证服务证书
					byte[] certData = resultInfo.getVerifiercert();
					boolean signflag = false;
					//验签
					try {
						// The signature is checked over the decoded resultinfo text, using the
						// verifier certificate taken from that same resultinfo.
						signflag = CryptoUtil.verifySignature(certData, certVerifyResult.getResultinfo().getBytes("UTF-8"), signer);
					} catch (Exception e) {
						signflag = false;
					}
					
					// Only verifySignStatus and error change here. If the signer bytes or the
					// certificate are missing, no status is set at all.
					if(signflag){
						certVerifyResult.setVerifySignStatus(0);
					}else{
						certVerifyResult.setVerifySignStatus(-1);
						certVerifyResult.setError("验签失败");
					}
				}
			}
			
		} catch (ConnectTimeoutException e) {
			throw new TrustServiceException("连接超时，请检查身份认证服务是否可用！",e);
		} catch (Exception e) {
			e.printStackTrace();
			// Every other error, including decode and parse failures, is rethrown wrapped instead
			// of being reported in the result.
			throw new TrustServiceException("验证证书出错！",e);
		}finally{
			//release connection
			postMethod.releaseConnection();
			//关闭空闲连接，保留可重用的连接
			httpClient.getHttpConnectionManager().closeIdleConnections(0);
		}
		
		return certVerifyResult;
	}
	
	/**
	 * 封装请求
	 * @return
	 */
	private String buildTicketVerifyRequestParam(String challenge, String identityTicket, String appServerID){
		
		// Builds plain XML with lower-case element names rather than a SOAP envelope, and
		// XML-escapes each value.
		StringBuffer requestBuffer = new StringBuffer();
		
		requestBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		requestBuffer.append("<verifyidentityticketreq version=\"1\">");
		requestBuffer.append("<challenge>").append(StringEscapeUtils.escapeXml(challenge)).append("</challenge>");
		requestBuffer.append("<identityticket>").append(StringEscapeUtils.escapeXml(identityTicket)).append("</identityticket>");
		requestBuffer.append("<appserverid>").append(StringEscapeUtils.escapeXml(appServerID)).append("</appserverid>");
		requestBuffer.append("</verifyidentityticketreq>");
		return requestBuffer.toString();
	}
	
	
	/**
	 * 封装请求
	 * @return
	 */
	private String buildCertVerifyRequestParam(byte[] cert, String resultType){
		
		StringBuffer requestBuffer = new StringBuffer();
		
		// The current time comes from DateUtil as yyyyMMddHHmmss, and Z is appended as plain text
		// whatever time zone DateUtil formats in.
		String requesttime = DateUtil.format("yyyyMMddHHmmss") + "Z";
		requestBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		requestBuffer.append("<certverifyreq version=\"1\">");
		requestBuffer.append("<type>").append(resultType).append("</type>");
		try {
			// The certificate is sent Base64-encoded. UTF-8 is a charset every JVM supports, so
			// the catch below exists only to handle the checked exception.
			requestBuffer.append("<requestercert>").append(new String(Base64.encode(cert), "UTF-8")).append("</requestercert>");
		} catch (UnsupportedEncodingException e) {
			throw new TrustServiceException("编码出错");
		}
		requestBuffer.append("<requesttime>").append(requesttime).append("</requesttime>");
		requestBuffer.append("</certverifyreq>");
		return requestBuffer.toString();
	}

	@Override
	public String getRemoteAddress() {
		return httpAddress;
	}

	@Override
	public void setRemoteAddress(String remoteAddress) {
		// Base address only; each call appends its own operation path.
		this.httpAddress = remoteAddress;
	}

	@Override
	public void setHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	@Override
	public HttpClient getHttpClient() {
		return httpClient;
	}
	
	
	/**
	 * 单例方式，内部类SingletonHolder负责持有实例
	 * 首次调用本方法时会加载内部类SingletonHolder 从而构造初始化单例
	 * @return
	 */
	public static final IdentityHttppostClientImpl getInstance(){
		// The shared instance starts with no address and no client, so callers must set both
		// before using it.
		return SingletonHolder.INSTANCE;
	}
	
	private static class SingletonHolder{
		private static final IdentityHttppostClientImpl INSTANCE = new IdentityHttppostClientImpl();
	}
	
	/**
	 * The constructor is package-private, so code in this package can build instances besides the
	 * shared one.
	 */
	IdentityHttppostClientImpl(){}
}
