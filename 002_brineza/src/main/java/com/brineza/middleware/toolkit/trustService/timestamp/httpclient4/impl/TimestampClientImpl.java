/*
 * Requests RFC 3161 time-stamps for caller-supplied hashes and asks one remote service to verify
 * tokens, all over a shared pooled HTTP client. The two apply methods encode a TimeStampReq and
 * POST it as application/timestamp-query. They then parse the TimeStampResp, turn rejection
 * statuses into TrustServiceException and wrap a granted token in Timestamp. The two verify
 * methods POST the hash and token bytes back to back, with both lengths in the query string, and
 * read an XML reply; verifyNew also unwraps a Base64 signed payload and can check its signature
 * against a given certificate. Each request releases its connection in a finally block, and any
 * failure inside a try reaches the caller as TrustServiceException.
 */
package com.brineza.middleware.toolkit.trustService.timestamp.httpclient4.impl;

import com.brineza.bouncycastle.util.encoders.Base64;
import com.brineza.bouncycastle.asn1.ASN1Boolean;
import com.brineza.bouncycastle.asn1.ASN1InputStream;
import com.brineza.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.brineza.bouncycastle.asn1.ASN1Primitive;
import com.brineza.bouncycastle.asn1.DERBitString;
import com.brineza.bouncycastle.asn1.DERInteger;
import com.brineza.bouncycastle.asn1.DERObjectIdentifier;
import com.brineza.bouncycastle.asn1.cmp.PKIFreeText;
import com.brineza.bouncycastle.asn1.cmp.PKIStatusInfo;
import com.brineza.bouncycastle.asn1.cms.ContentInfo;
import com.brineza.bouncycastle.asn1.tsp.MessageImprint;
import com.brineza.bouncycastle.asn1.tsp.TimeStampReq;
import com.brineza.bouncycastle.asn1.tsp.TimeStampResp;
import com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.brineza.bouncycastle.asn1.x509.Extensions;
import com.brineza.bouncycastle.tsp.TSPException;
import com.brineza.bouncycastle.tsp.TimeStampRequest;
import com.brineza.bouncycastle.tsp.TimeStampRequestGenerator;
import com.brineza.bouncycastle.tsp.TimeStampToken;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.commons.util.CryptoUtil;
import com.brineza.middleware.toolkit.trustService.commons.util.HttpClient4Util;
import com.brineza.middleware.toolkit.trustService.commons.util.StringUtil;
import com.brineza.middleware.toolkit.trustService.commons.util.XmlUtilities;
import com.brineza.middleware.toolkit.trustService.timestamp.TimestampClient;
import com.brineza.middleware.toolkit.trustService.timestamp.support.vo.Timestamp;
import com.brineza.middleware.toolkit.trustService.timestamp.support.vo.TimestampVerifyMiddleResult;
import com.brineza.middleware.toolkit.trustService.timestamp.support.vo.TimestampVerifyResult;
import com.brineza.middleware.toolkit.trustService.timestamp.support.vo.TimestampVerifyResultNew;

import java.io.InputStream;
import java.math.BigInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

/**
 * Instances keep no per-call state besides the endpoint and the client, so one client and its
 * connection pool serve every call.
 */
public class TimestampClientImpl implements TimestampClient {
    /**
     * 服务器地址
     */
    private String          remoteAddress;
    /**
     * httpClient
     */
    private HttpClient      httpClient;

    /**
     * 构造方法
     *
     * @param remoteAddress
     */
    public TimestampClientImpl(String remoteAddress) {
        // Passes 30 * 1000 = 30000, 3 * 1000 = 3000 and 5 * 1000 = 5000 as
        // requestconnectiontimeout, connectiontimeout and timeout in that order, and 100 for both
        // the total and per-route connection limits.
        this(remoteAddress, 30 * 1000, 3 * 1000, 5 * 1000, 100, 100);
    }

    /**
     * 构造方法
     *
     * @param remoteAddress
     * @param requestconnectiontimeout
     * @param connectiontimeout
     * @param timeout
     * @param maxconnectios
     * @param maxconnectiosperroute
     */
    public TimestampClientImpl(String remoteAddress, int requestconnectiontimeout, int connectiontimeout,
                               int timeout, int maxconnectios, int maxconnectiosperroute) {
        this.remoteAddress = remoteAddress;
        // The client is built once here and reused by every call; setRemoteAddress later changes
        // only the target URL, never these timeouts or pool limits.
        this.httpClient = HttpClient4Util.buildHttpClient(requestconnectiontimeout, connectiontimeout,
                timeout, maxconnectios, maxconnectiosperroute);
    }

    /**
     * 申请时间戳
     */
    @Override
    public Timestamp apply(String hashAlgorithmOid, byte[] hashedMessage) {
        // Delegates with includeCert false, so the request asks the server not to put its signing
        // certificate in the token.
        return apply(hashAlgorithmOid, hashedMessage, false);
    }

    /**
     * 申请时间戳
     */
    @Override
    public Timestamp apply(String hashAlgorithmOid, byte[] hashedMessage, boolean includeCert) {
        // Rejects a blank OID or a null or zero-length hash before any network work; this check
        // sits outside the try, so its exception reaches the caller unwrapped.
        if (StringUtil.isEmpty(hashAlgorithmOid) || hashedMessage == null || hashedMessage.length == 0) {
            throw new TrustServiceException("无效的参数！");
        }
        // The caller must hash the data first; only the digest and the OID naming its algorithm go
        // into the MessageImprint.
        MessageImprint messageImprint = new MessageImprint(new AlgorithmIdentifier(hashAlgorithmOid),
                hashedMessage);
        // Nonce, 安全性相关
        DERObjectIdentifier tsaPolicy = null;
        // The random bytes are read as a signed two's-complement integer, so a first byte of 0x80
        // or above gives a negative nonce.
        DERInteger nonce = new DERInteger(new BigInteger(CryptoUtil.generateRandomBytes()));
        ASN1Boolean certReq = includeCert ? ASN1Boolean.TRUE : ASN1Boolean.FALSE;
        // 扩展
        Extensions extensions = null;
        // Null policy and null extensions leave those optional fields out of the encoded request.
        TimeStampReq req = new TimeStampReq(messageImprint, tsaPolicy, nonce, certReq, extensions);
        // 申请时间戳
        HttpPost postm = new HttpPost(remoteAddress);
        HttpResponse response = null;
        try {
            // Follows the RFC 3161 HTTP transport, where the request body is the DER-encoded
            // TimeStampReq.
            postm.addHeader("Content-Type", "application/timestamp-query");
            postm.addHeader("Accept", "timestamp-reply,timestamp-response");
            postm.setEntity(new ByteArrayEntity(req.getEncoded()));
            response = httpClient.execute(postm);
            InputStream is = response.getEntity().getContent();
            ASN1InputStream ans1 = new ASN1InputStream(is);
            if (ans1 != null) {
                // Only the first ASN.1 object in the body is read, and getInstance interprets it
                // as a TimeStampResp.
                ASN1Primitive primitive = ans1.readObject();
                TimeStampResp timeStampResp = TimeStampResp.getInstance(primitive);
                PKIStatusInfo pkiStatusInfo = timeStampResp.getStatus();
                // A reply without status info yields null rather than an exception, so callers
                // must handle a null Timestamp.
                if (pkiStatusInfo == null) {        // 严重的错误，中断执行
                    return null;
                }
                int status = pkiStatusInfo.getStatus().intValue();
                // In RFC 3161, status 0 means granted and 1 granted with modifications; both fall
                // through to token extraction, while 2 (rejection) and higher (waiting, revocation
                // warning, revocation notification) are failures.
                if (status >= 2) {                    // 错误，抛异常
                    // 错误详细，如果有
                    DERBitString failInfo = pkiStatusInfo.getFailInfo();
                    // The failure-info bits take priority over any status text; when both are
                    // present, only the bits become the message.
                    if (failInfo != null) {
                        throw new TrustServiceException(failInfo.getString());
                    }
                    // 其它错误类型
                    PKIFreeText freeText = pkiStatusInfo.getStatusString();
                    if (freeText == null) {
                        throw new TrustServiceException("未知的错误原因");
                    }
                    // 其它错误
                    StringBuilder err = new StringBuilder();
                    // Each free-text entry is followed by a tab, so entries "a" and "b" give the
                    // message "a\tb\t".
                    for (int i = 0; i < freeText.size(); i++) {
                        err.append(freeText.getStringAt(i) + "\t");
                    }
                    // The TrustServiceExceptions thrown in this block are themselves caught by the
                    // Throwable clause below and rethrown with the prefix 申请时间戳出错： and the
                    // original as cause.
                    throw new TrustServiceException(err.toString());
                }
                // 申请成功
                ContentInfo info = timeStampResp.getTimeStampToken();
                // The TimeStampToken constructor parses the ContentInfo as CMS signed data and may
                // throw TSPException, which gets the 加解密出错 wording below.
                TimeStampToken tst = new TimeStampToken(info);
                return new Timestamp(tst);
            } else {
                throw new TrustServiceException("响应数据为空");
            }

        } catch (ConnectTimeoutException e) {
            // ConnectTimeoutException has to be caught before Throwable to keep its own message;
            // the three clauses go from most to least specific.
            throw new TrustServiceException("连接超时，请检查可信时间服务是否可用！", e);
        } catch (TSPException e) {
            throw new TrustServiceException("申请时间戳出错：加解密出错，" + e.getMessage(), e);
        } catch (Throwable e) {
            throw new TrustServiceException("申请时间戳出错：" + e.getMessage(), e);
        } finally {
            // Runs after success, exception and the null return alike, so a leased connection goes
            // back to the pool in every case.
            postm.releaseConnection();
        }
    }

    /**
     * 验证时间戳
     */
    @Override
    public TimestampVerifyResult verify(byte[] hashedMessage, byte[] timestampToken) {
        // Null arguments fail here with NullPointerException, outside the try, so they are not
        // wrapped in TrustServiceException.
        byte[] data = new byte[hashedMessage.length + timestampToken.length];
        System.arraycopy(hashedMessage, 0, data, 0, hashedMessage.length);
        System.arraycopy(timestampToken, 0, data, hashedMessage.length, timestampToken.length);
        // The query string carries both part lengths of the concatenated body: a 32-byte hash and
        // a 1500-byte token give a 1532-byte body and ?tsq_length=32&tsr_length=1500.
        HttpPost postm = new HttpPost(
                remoteAddress + "?tsq_length=" + hashedMessage.length + "&tsr_length=" + timestampToken.length);
        postm.addHeader("Content-Type", "application/timestamp-verify");
        postm.setEntity(new ByteArrayEntity(data));
        HttpResponse response = null;
        try {
            response = httpClient.execute(postm);
            HttpEntity responseEntity = response.getEntity();
            // UTF-8 applies only when the response declares no charset of its own.
            String xml = EntityUtils.toString(responseEntity, "UTF-8");
            TimestampVerifyResult ttvr;
            // An empty body does not throw here; it yields a result with status code "-1" and an
            // error string, unlike verifyNew, which throws.
            if (StringUtil.isEmpty(xml)) {
                ttvr = new TimestampVerifyResult();
                ttvr.setStatusCode("-1");
                ttvr.setErrorString("未收到响应数据");
            } else {
                // Any other body goes straight to the XML deserializer, and its result is returned
                // without further checks.
                ttvr = XmlUtilities.deserialize(TimestampVerifyResult.class, xml);
            }
            return ttvr;
        } catch (ConnectTimeoutException e) {
            throw new TrustServiceException("连接超时，请检查可信时间服务是否可用！", e);
        } catch (Throwable e) {
            throw new TrustServiceException("验证时间戳出错：" + e.getMessage(), e);
        } finally {
            postm.releaseConnection();
        }

    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    /**
     * Changes the endpoint for later calls; each call reads the field when it builds its HttpPost.
     */
    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    @Override
    public TimestampVerifyResult verifyNew(byte[] hashedMessage, byte[] timestampToken, boolean needVerifySign, byte[] tssCert) {
        // As in verify, null arguments fail before the try with NullPointerException.
        byte[] data = new byte[hashedMessage.length + timestampToken.length];
        System.arraycopy(hashedMessage, 0, data, 0, hashedMessage.length);
        System.arraycopy(timestampToken, 0, data, hashedMessage.length, timestampToken.length);
        String postUrl = remoteAddress + "?tsq_length=" + hashedMessage.length + "&tsr_length=" + timestampToken.length;
        HttpPost httpPost = new HttpPost(postUrl);
        httpPost.addHeader("Content-Type", "application/timestamp-verify");
        // Unlike verify, this request also sends the Accept header used by the apply methods.
        httpPost.addHeader("Accept", "timestamp-reply,timestamp-response");
        httpPost.setEntity(new ByteArrayEntity(data));
        HttpResponse response = null;
        try {
            response = httpClient.execute(httpPost);
            HttpEntity responseEntity = response.getEntity();
            String xml = EntityUtils.toString(responseEntity, "UTF-8");
            TimestampVerifyMiddleResult middleResult;
            if (StringUtil.isEmpty(xml)) {
                throw new TrustServiceException("未收到响应数据！");
            } else {
                // The reply is an envelope: the signed payload and its signature both arrive
                // Base64-encoded, and the actual result is the decoded payload.
                middleResult = XmlUtilities.deserialize(TimestampVerifyMiddleResult.class, xml);
                if (null == middleResult) {
                    throw new TrustServiceException("序列化出错！");
                }

                byte[] signatureContent = Base64.decode(middleResult.getSignatureContent());
                // When needVerifySign is false the payload is used unchecked and tssCert is
                // ignored; when true, a failed check stops processing with an exception.
                if (needVerifySign) {
                    middleResult.getSignAlgOid();
                    byte[] signature = Base64.decode(middleResult.getSignature());
                    boolean verify = CryptoUtil.verifySignature(tssCert, signatureContent, signature);
                    if (!verify) {
                        throw new TrustServiceException("数据验签失败！");
                    }
                }
                // Decoding UTF-8 turns a leading byte-order mark EF BB BF into the character
                // U+FEFF, which is stripped because it would otherwise precede the XML text.
                String content = new String(signatureContent, "UTF-8");
                // 去掉 UTF-8 BOM
                String xxx = "\uFEFF";
                if (content.startsWith(xxx)) {
                    content = content.substring(xxx.length());
                }
                // The inner payload is deserialized as TimestampVerifyResultNew and handed back
                // through the TimestampVerifyResult return type.
                TimestampVerifyResultNew result = XmlUtilities.deserialize(TimestampVerifyResultNew.class,
                        content);
                return result;
            }
        } catch (ConnectTimeoutException e) {
            throw new TrustServiceException("连接超时，请检查可信时间服务是否可用！", e);
        } catch (Throwable e) {
            throw new TrustServiceException("验证时间戳出错：" + e.getMessage(), e);
        } finally {
            httpPost.releaseConnection();
        }
    }

    @Override
    public Timestamp applyNew(String hashAlgorithmOid, byte[] hashedMessage, boolean includeCert) {
        if (StringUtil.isEmpty(hashAlgorithmOid) || hashedMessage == null || hashedMessage.length == 0) {
            throw new TrustServiceException("无效的参数！");
        }
        // Uses the same nonce construction as apply, but the TimeStampRequestGenerator builds the
        // request from the OID, hash and nonce instead of assembling it by hand, with no policy or
        // extensions set.
        BigInteger nonce = new BigInteger(CryptoUtil.generateRandomBytes());
        TimeStampRequestGenerator reqGen = new TimeStampRequestGenerator();
        reqGen.setCertReq(includeCert);
        TimeStampRequest request = reqGen.generate(new ASN1ObjectIdentifier(hashAlgorithmOid), hashedMessage, nonce);

        // 申请时间戳
        HttpPost postm = new HttpPost(remoteAddress);
        HttpResponse response = null;
        try {
            postm.addHeader("Content-Type", "application/timestamp-query");
            postm.addHeader("Accept", "timestamp-reply,timestamp-response,*/*");
            postm.setEntity(new ByteArrayEntity(request.getEncoded()));

            response = httpClient.execute(postm);
            InputStream is = response.getEntity().getContent();
            ASN1InputStream ans1 = new ASN1InputStream(is);
            if (ans1 != null) {
                ASN1Primitive primitive = ans1.readObject();
                TimeStampResp timeStampResp = TimeStampResp.getInstance(primitive);
                PKIStatusInfo pkiStatusInfo = timeStampResp.getStatus();
                if (pkiStatusInfo == null) {        // 严重的错误，中断执行
                    return null;
                }
                int status = pkiStatusInfo.getStatus().intValue();
                // From here the reply handling matches apply, including null for a missing status
                // and rewrapping of the thrown messages.
                if (status >= 2) {                    // 错误，抛异常
                    // 错误详细，如果有
                    DERBitString failInfo = pkiStatusInfo.getFailInfo();
                    if (failInfo != null) {
                        throw new TrustServiceException(failInfo.getString());
                    }
                    // 其它错误类型
                    PKIFreeText freeText = pkiStatusInfo.getStatusString();
                    if (freeText == null) {
                        throw new TrustServiceException("未知的错误原因");
                    }
                    // 其它错误
                    StringBuilder err = new StringBuilder();
                    for (int i = 0; i < freeText.size(); i++) {
                        err.append(freeText.getStringAt(i) + "\t");
                    }
                    throw new TrustServiceException(err.toString());
                }
                // 申请成功
                ContentInfo info = timeStampResp.getTimeStampToken();
                TimeStampToken tst = new TimeStampToken(info);
                return new Timestamp(tst);
            } else {
                throw new TrustServiceException("响应数据为空");
            }

        } catch (ConnectTimeoutException e) {
            throw new TrustServiceException("连接超时，请检查可信时间服务是否可用！", e);
        } catch (TSPException e) {
            throw new TrustServiceException("申请时间戳出错：加解密出错，" + e.getMessage(), e);
        } catch (Throwable e) {
            throw new TrustServiceException("申请时间戳出错：" + e.getMessage(), e);
        } finally {
            // As in apply, the pooled connection is released whether the call returns, returns
            // null or throws.
            postm.releaseConnection();
        }
    }
}
