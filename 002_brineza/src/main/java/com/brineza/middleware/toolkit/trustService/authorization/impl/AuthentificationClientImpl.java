/*
 * Sends authentication requests for a subject and object pair to a remote authorization service by
 * HTTP POST over a pooled HttpClient. authenticate wraps a request object in SignatureContent and
 * TrustServiceMessage, signs it with PKCS7 when an application certificate is given, posts it as
 * the request form parameter and parses the reply, checked against authCert when one is supplied.
 * authenticateString builds the envelope XML by hand and returns the raw body. Both methods
 * release the connection and close idle connections in finally, and wrap failures in
 * TrustServiceException.
 */
package com.brineza.middleware.toolkit.trustService.authorization.impl;

import com.brineza.bouncycastle.util.encoders.Base64;
import com.brineza.middleware.toolkit.trustService.authorization.AuthentificationClient;
import com.brineza.middleware.toolkit.trustService.authorization.support.vo.AuthenticationServiceRequest;
import com.brineza.middleware.toolkit.trustService.commons.data.SignatureContent;
import com.brineza.middleware.toolkit.trustService.commons.data.TrustServiceMessage;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.commons.util.ArrayUtil;
import com.brineza.middleware.toolkit.trustService.commons.util.CryptoUtil;
import com.brineza.middleware.toolkit.trustService.commons.util.FileUtilities;
import com.brineza.middleware.toolkit.trustService.commons.util.HttpClient3Util;
import com.brineza.middleware.toolkit.trustService.commons.util.StringUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * 透明鉴权客户端实现类
 */
public class AuthentificationClientImpl implements AuthentificationClient
{
	/**
	 * Target URL, read each time a call creates its PostMethod, so setRemoteAddress affects only
	 * later calls.
	 */
	private String remoteAddress;
	
    private HttpClient httpClient;	// 连接池
       
    /**
     * Set into the request object's application ID, and written as the pepId element by
     * buildAuthRequest.
     */
    private String applicationID;
    
    public AuthentificationClientImpl(String remoteAddress, String applicationID )
    {
    	// Delegates with 30000, 3000 and 5000 as the three timeout arguments and 100 for both
    	// connection limits.
    	this(remoteAddress, applicationID, 30000, 3000, 5000, 100, 100);
    }
    
    public AuthentificationClientImpl(String remoteAddress, String applicationID,
            int requestconnectiontimeout, int connectiontimeout,
            int timeout, int maxconnectios, int maxconnectiosperroute)
    {
    	this.remoteAddress = remoteAddress;    	
    	this.applicationID = applicationID;
    
    	// Built once per instance, so changing timeouts or pool limits means constructing a new
    	// client object.
    	this.httpClient = HttpClient3Util.buildHttpClient(requestconnectiontimeout, connectiontimeout, timeout, maxconnectios, maxconnectiosperroute);
    }
    
    @Override
    public TrustServiceMessage authenticate(String subjectNo, String objectNo)
    {
    	// With both certificates null, the message goes unsigned as type 0 and the reply is parsed
    	// without verification.
    	return this.authenticate(subjectNo, objectNo, null, null);
    }
    
    @Override
    public TrustServiceMessage authenticate(String subjectNo, String objectNo, byte[] appCert, byte[] authCert)
	{
        // Rejects IDs that StringUtil reports as empty before anything is built or sent.
        if( StringUtil.isEmpty(subjectNo) || StringUtil.isEmpty(objectNo))
        {
            throw new TrustServiceException("\u65e0\u6548\u7684\u53c2\u6570");
        }

        AuthenticationServiceRequest request = new AuthenticationServiceRequest();
        request.setApplicationId(applicationID);
        request.setSubjectId(subjectNo);
        request.setObjectId(objectNo);
        
        SignatureContent s = new SignatureContent() ;
        s.setContent(new SignatureContent.Content(request));
        
        TrustServiceMessage tsm = new TrustServiceMessage();
        tsm.setType(0) ;
        tsm.setSignatureContent(s.toBytes("UTF-8"));
        
        if(!ArrayUtil.isEmpty(appCert))
        {
	        tsm.setType(1);
	        tsm.setSignAlgorithmOid(CryptoUtil.getSignAlgOid());
	        // Signs the content bytes already stored above, so setSignatureContent must come
	        // before this step.
	        tsm.setSignature(CryptoUtil.signPKCS7(tsm.getSignatureContent(), appCert));
        }
        
        PostMethod pm = new PostMethod(remoteAddress);        
        pm.setParameter("request", new String(tsm.toBytes("UTF-8")));

        try {			
        	httpClient.executeMethod(pm);  
        	InputStream is = pm.getResponseBodyAsStream();
        	String resp = FileUtilities.printInputStream(is);
        	String xmlResp = resp;
        	// 响应可能是Base64编码的，解码失败时按原文处理
        	try {
				xmlResp = new String(Base64.decode(resp), "UTF-8");
			} catch (Exception e) {
				xmlResp = resp;
			}
        	TrustServiceMessage result = null;
        	// With authCert, the reply text goes to the byte-array constructor as UTF-8 together
        	// with the certificate; otherwise the string constructor parses it without one.
        	if(!ArrayUtil.isEmpty(authCert))
        	{
        		result = new TrustServiceMessage(xmlResp.getBytes("UTF-8"), authCert);
        	} else 
        	{
                result = new TrustServiceMessage(xmlResp);
        	}
            return result;			
		} catch (ConnectTimeoutException e) {
			throw new TrustServiceException("\u8fde\u63a5\u8d85\u65f6\uff0c\u8bf7\u68c0\u67e5\u6388\u6743\u670d\u52a1\u7cfb\u7edf\u662f\u5426\u53ef\u7528\uff01", e);
		} catch(Exception e) {
			throw new TrustServiceException("\u5e94\u7528\u63a5\u5165\u8ba4\u8bc1\u51fa\u9519\uff1a" + e.getMessage(), e);
		} finally {
			// Runs on success and failure alike: returns the connection to the pool, then closes
			// every idle connection, so nothing stays open between calls.
			pm.releaseConnection();
			httpClient.getHttpConnectionManager().closeIdleConnections(0L);
		}
	}
    
    /**
     * Unlike authenticate, sends no signature, skips Base64 decoding and parsing, and returns the
     * response body as a string; the request XML comes from buildAuthRequest instead of
     * SignatureContent.
     */
    @Override
    public String authenticateString(String subjectNo, String objectNo)
	{
        if( StringUtil.isEmpty(subjectNo) || StringUtil.isEmpty(objectNo))
        {
            throw new TrustServiceException("\u65e0\u6548\u7684\u53c2\u6570");
        }

        PostMethod pm = new PostMethod(remoteAddress);        

        try {
        	pm.setParameter("request", buildAuthRequest(subjectNo, objectNo));
			
			httpClient.executeMethod(pm);
			String xmlResp = pm.getResponseBodyAsString();
			return xmlResp;
			
		} catch (ConnectTimeoutException e) {
			throw new TrustServiceException("\u8fde\u63a5\u8d85\u65f6\uff0c\u8bf7\u68c0\u67e5\u6388\u6743\u670d\u52a1\u7cfb\u7edf\u662f\u5426\u53ef\u7528\uff01", e);
		} catch(Exception e) {
			throw new TrustServiceException("\u5e94\u7528\u63a5\u5165\u8ba4\u8bc1\u51fa\u9519\uff1a" + e.getMessage(), e);
		} finally {
			pm.releaseConnection();
			httpClient.getHttpConnectionManager().closeIdleConnections(0L);
		}
	}
	/**
	 * 组装认证请求消息
	 * @param subjectNo
	 * @param objectNo
	 * @return
	 * @throws UnsupportedEncodingException
	 */
    private String buildAuthRequest(String subjectNo, String objectNo) throws UnsupportedEncodingException 
    {
    	// Builds two documents: an inner signatureContent with an empty nonce and the escaped IDs,
    	// then an outer envelope of type 0 with empty algorithm, key and signature fields.
    	StringBuilder inner = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
    	inner.append("<signatureContent>");
    	inner.append("<nonce></nonce>");
    	inner.append("<content>");
    	inner.append("<request version=\"1.0\">");
    	inner.append("<subjectId>"+escapeXml(subjectNo)+"</subjectId>");
    	inner.append("<objectId>"+escapeXml(objectNo)+"</objectId>");
    	inner.append("<pepId>"+escapeXml(applicationID)+"</pepId>");
    	inner.append("</request>");
    	inner.append("</content>");
    	inner.append("</signatureContent>");
    	StringBuilder result = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
    	result.append("<envelope version=\"1.0\">");
    	result.append("<type>0</type>");
    	result.append("<signAlgOid></signAlgOid>");
    	result.append("<encAlgOid></encAlgOid>");
    	result.append("<symKey></symKey>");
    	result.append("<signature></signature>");
    	result.append("<signatureContent>");    	
    	// The inner document, declaration included, is encoded as UTF-8 and then Base64, so it
    	// sits as plain text inside the outer signatureContent element.
    	result.append(new String(Base64.encode(inner.toString().getBytes("UTF-8")), "UTF-8"));
    	result.append("</signatureContent>");
    	result.append("</envelope>");
		return result.toString();
	}
    /**
     * 转义XML特殊字符
     * @param value
     * @return
     */
    private static String escapeXml(String value)
    {
    	// Null passes through, and the concatenation in buildAuthRequest then writes the text
    	// null, e.g. <pepId>null</pepId>.
    	if(value == null)
    	{
    		return null;
    	}
    	StringBuilder sb = new StringBuilder(value.length());
    	for(int i = 0; i < value.length(); i++)
    	{
    		char c = value.charAt(i);
    		// Example: a&b<c becomes a&amp;b&lt;c; every other character, non-ASCII included, is
    		// copied unchanged.
    		switch(c)
    		{
    			case '&': sb.append("&amp;"); break;
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '"': sb.append("&quot;"); break;
    			case '\'': sb.append("&apos;"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }
    public String getRemoteAddress()
	{
		return remoteAddress;
	}
	public void setRemoteAddress(String remoteAddress)
	{
		this.remoteAddress = remoteAddress;
	}
}
