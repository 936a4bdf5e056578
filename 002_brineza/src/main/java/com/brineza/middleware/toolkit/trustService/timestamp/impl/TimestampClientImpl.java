/*
 * Sends RFC 3161 timestamp queries by HTTP POST to one configured address and turns the DER reply
 * into a Timestamp. It also posts a hash and a token to the same address for checking, and reads
 * the XML reply into a TimestampVerifyResult. A single HttpClient is built in the constructor and
 * shared by all calls. Each call makes its own PostMethod, then releases it and closes idle
 * connections in a finally block. The applyNew and verifyNew methods always throw and point
 * callers to another package.
 */
package com.brineza.middleware.toolkit.trustService.timestamp.impl;

import com.brineza.bouncycastle.asn1.ASN1Boolean;
import com.brineza.bouncycastle.asn1.ASN1InputStream;
import com.brineza.bouncycastle.asn1.DERInteger;
import com.brineza.bouncycastle.asn1.DERObjectIdentifier;
import com.brineza.bouncycastle.asn1.cms.ContentInfo;
import com.brineza.bouncycastle.asn1.tsp.MessageImprint;
import com.brineza.bouncycastle.asn1.tsp.TimeStampReq;
import com.brineza.bouncycastle.asn1.tsp.TimeStampResp;
import com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.brineza.bouncycastle.asn1.x509.Extensions;
import com.brineza.bouncycastle.tsp.TSPException;
import com.brineza.bouncycastle.tsp.TimeStampToken;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.commons.util.FileUtilities;
import com.brineza.middleware.toolkit.trustService.commons.util.HttpClient3Util;
import com.brineza.middleware.toolkit.trustService.commons.util.StringUtil;
import com.brineza.middleware.toolkit.trustService.commons.util.XmlUtilities;
import com.brineza.middleware.toolkit.trustService.timestamp.TimestampClient;
import com.brineza.middleware.toolkit.trustService.timestamp.support.vo.Timestamp;
import com.brineza.middleware.toolkit.trustService.timestamp.support.vo.TimestampVerifyResult;

import java.io.InputStream;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * 时间戳客户端服务端实现类
 */
public class TimestampClientImpl implements TimestampClient {
	
	/**
	 * POST target for both apply and verify; changing it through the setter affects only calls
	 * made afterwards.
	 */
	private String remoteAddress;
	
	/**
	 * Shared by every call on this instance; built once from the timeout and pool limits passed to
	 * the constructor.
	 */
	private HttpClient httpClient;
	
	public TimestampClientImpl(String remoteAddress){
		// Passes the defaults in parameter order: request connection timeout 30000, connection
		// timeout 3000, timeout 5000, and 100 for both the total and per-route connection limits.
		this(remoteAddress, 30000, 3000, 5000, 100,100);
	}
	
	public TimestampClientImpl(String remoteAddress, int requestconnectiontimeout, int connectiontimeout, int timeout,
			int maxconnectios, int maxconnectiosperroute) {
		this.remoteAddress = remoteAddress;
		this.httpClient = HttpClient3Util.buildHttpClient(requestconnectiontimeout, connectiontimeout,
				timeout, maxconnectios,maxconnectiosperroute);
	}

	@Override
	public Timestamp apply(String hashAlgorithmOid, byte[] hashedMessage){
		// Same as the three-argument form, but the TSA is not asked to include its certificate.
		return apply(hashAlgorithmOid,hashedMessage,false);
	}

	@Override
	public Timestamp apply(String hashAlgorithmOid, byte[] hashedMessage, boolean includeCert){
		// Rejects an empty OID, or a null or empty hash, before any network traffic.
		if(StringUtil.isEmpty(hashAlgorithmOid) || hashedMessage==null || hashedMessage.length==0){
			throw new TrustServiceException("无效的参数！");
		}
		
		MessageImprint messageImprint = new MessageImprint(new AlgorithmIdentifier(hashAlgorithmOid),hashedMessage);
		// Policy, nonce and extensions are all left out of the request, so only the imprint and
		// the certReq flag are encoded.
		DERObjectIdentifier tsaPolicy = null;
		DERInteger nonce = null;
		ASN1Boolean certReq = includeCert ?ASN1Boolean.TRUE : ASN1Boolean.FALSE;
		Extensions extensions = null;
		TimeStampReq req = new TimeStampReq(messageImprint,tsaPolicy,nonce,certReq,extensions);
		PostMethod postm = new PostMethod(remoteAddress);

		try{		
			// Media type used for timestamp queries over HTTP in RFC 3161.
			postm.addRequestHeader("Content-Type","application/timestamp-query");
			postm.setRequestEntity(new ByteArrayRequestEntity(req.getEncoded()));

			httpClient.executeMethod(postm);
			byte[] bb = postm.getResponseBody();

			// parse timestamp response (TimeStampResp)
			TimeStampResp timeStampResp = TimeStampResp
					.getInstance(new ASN1InputStream(bb).readObject());
			int status = timeStampResp.getStatus().getStatus().intValue();
			// PKIStatus 0 (granted) and 1 (grantedWithMods) carry a token. Any value of 2 or more
			// (rejection, waiting, revocation notices) returns null rather than throwing.
			if (status >= 2) {
				return null;
			} else {		
				//get timestamp token
				ContentInfo info = timeStampResp.getTimeStampToken();
				TimeStampToken tst = new TimeStampToken(info);
				
				Timestamp ts = new Timestamp(tst);
				
				return ts;
			}
		}catch (ConnectTimeoutException e) {
			throw new TrustServiceException("连接超时，请检查可信时间服务是否可用！", e);
		}catch(TSPException e1){
			throw new TrustServiceException("申请时间戳出错：加解密出错，" + e1.getMessage(), e1);
		}catch(Exception e2){
			throw new TrustServiceException("申请时间戳出错：" + e2.getMessage(), e2);
		}finally{
			//close request connection
			postm.releaseConnection();
			//close all idle connetcion
			this.httpClient.getHttpConnectionManager().closeIdleConnections(0);
		}		
	}
	
	@Override
	public TimestampVerifyResult verify(byte[] hashedMessage, byte[] timestampToken) {
	    // Null arguments throw NullPointerException here, outside the try, so that exception is
	    // not wrapped. For a 32-byte hash and a 1500-byte token, data is 1532 bytes, with the hash
	    // first.
	    byte[] data = new byte[hashedMessage.length + timestampToken.length];
	    System.arraycopy(hashedMessage, 0, data, 0, hashedMessage.length);
	    System.arraycopy(timestampToken, 0, data, hashedMessage.length, timestampToken.length);

	    PostMethod postm = new PostMethod(remoteAddress);
	    // Gives the server the split point in the combined body, e.g.
	    // tsq_length=32&tsr_length=1500.
	    postm.setQueryString("tsq_length=" + hashedMessage.length + "&tsr_length=" + timestampToken.length);
	    postm.addRequestHeader("Content-Type", "application/timestamp-verify");

	    // Set the output stream data
	    postm.setRequestEntity(new ByteArrayRequestEntity(data));

	    try {
	        // execute request and handle response
	        httpClient.executeMethod(postm);
	
	        // read response
	        InputStream is = postm.getResponseBodyAsStream();
            // The whole body is read into one string before XML deserialization, so an empty or
            // non-XML reply fails in the generic catch.
            String xml = FileUtilities.printInputStream(is);
	        TimestampVerifyResult ttvr
	        	= XmlUtilities.deserialize(TimestampVerifyResult.class, xml);
	        return ttvr;
	        
	    } catch (ConnectTimeoutException e){
	    	throw new TrustServiceException("连接超时，请检查可信时间服务是否可用！", e);
	    }catch (Exception e2) {
			throw new TrustServiceException("验证时间戳出错：" + e2.getMessage(), e2);
		}finally{
			postm.releaseConnection();
			httpClient.getHttpConnectionManager().closeIdleConnections(0);
		}
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	@Override
	public TimestampVerifyResult verifyNew(byte[] hashedMessage, byte[] timestampToken, boolean needVerifySign, byte[] tssCert) {
		// Always throws whatever the arguments are; this client has no implementation for it.
		throw new TrustServiceException("请使用com.brineza.middleware.toolkit.trustService.timestamp.httpclient4.impl包中的工具");
	}

    @Override
    public Timestamp applyNew(String hashAlgorithmOid, byte[] hashedMessage, boolean includeCert) {
        // Always throws, just like verifyNew.
        throw new TrustServiceException("请使用com.brineza.middleware.toolkit.trustService.timestamp.httpclient4.impl包中的工具");
    }
}
