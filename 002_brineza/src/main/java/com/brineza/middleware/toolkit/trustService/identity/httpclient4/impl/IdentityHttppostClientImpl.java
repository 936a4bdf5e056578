/*
 * Talks to a remote identity service over HTTP POST to fetch a challenge, verify an identity
 * ticket against that challenge, and verify a certificate. Each request appends a fixed path to
 * the configured base address, sends a hand-built XML body, reads the UTF-8 response, deserializes
 * it, Base64-decodes the inner result and, when asked, checks the server's signature over that
 * decoded text. The base address and the HttpClient are instance state set through setters, and
 * both must be set before any request. Every request releases its connection in a finally block,
 * so the shared client's pool gets it back after each call.
 */
package com.brineza.middleware.toolkit.trustService.identity.httpclient4.impl;

import com.brineza.bouncycastle.util.encoders.Base64;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.commons.util.ArrayUtil;
import com.brineza.middleware.toolkit.trustService.commons.util.CryptoUtil;
import com.brineza.middleware.toolkit.trustService.commons.util.DateUtil;
import com.brineza.middleware.toolkit.trustService.commons.util.HttpClient4Util;
import com.brineza.middleware.toolkit.trustService.commons.util.StringUtil;
import com.brineza.middleware.toolkit.trustService.commons.util.XmlUtilities;
import com.brineza.middleware.toolkit.trustService.identity.httpclient4.IdentityServiceClient;
import com.brineza.middleware.toolkit.trustService.identity.support.vo.VerifyCertMiddleResult;
import com.brineza.middleware.toolkit.trustService.identity.support.vo.VerifyIdentityCertResult;
import com.brineza.middleware.toolkit.trustService.identity.support.vo.VerifyIdentityTicketResult;
import com.brineza.middleware.toolkit.trustService.identity.support.vo.VerifyMiddleResult;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;

/**
 * @ClassName: IdentityHttppostClientImpl
 * 基于 HTTP POST 的身份认证服务客户端
 */
class IdentityHttppostClientImpl implements IdentityServiceClient {

    /**
     * Paths are joined to httpAddress by plain string concatenation, so a base address ending in a
     * slash yields a double slash in the URL.
     */
    private static final String CHALLENGE_URL = "/GeneratorChallenge";
    private static final String VERIFYTICKET_URL = "/VerifyIdentityTicket";
    private static final String VERIFYCERT_URL = "/CertVerify";

    /**
     * Base URL of the service, checked for null or blank at the start of every request method.
     */
    private String httpAddress;
    /**
     * Supplied from outside through setHttpClient; this class only executes requests on it and
     * releases their connections.
     */
    private HttpClient httpClient;

    @Override
    public String generatorChallenge() {
        // Fails fast, before a URL such as "null/GeneratorChallenge" could be built.
        if(StringUtil.isNullOrBlank(httpAddress)){
            throw new TrustServiceException("身份认证服务地址为空！");
        }
        String challengeNum = "";
        HttpResponse response = null;
        // No entity is set, so the POST is sent with an empty body.
        HttpPost httppost = new HttpPost(httpAddress + CHALLENGE_URL);
        try {
            response = httpClient.execute(httppost);
            HttpEntity responseEntity = response.getEntity();
            // The whole response body is taken verbatim as the challenge, with no trimming or
            // parsing.
            challengeNum = EntityUtils.toString(responseEntity, "UTF-8");

        } catch (ConnectTimeoutException e){
            throw new TrustServiceException("连接超时，请检查身份认证服务是否可用！", e);
        }catch (Exception e) {
            e.printStackTrace();
            throw new TrustServiceException("获取随机数出错：" + e.getMessage(), e);
        }finally{
            httppost.releaseConnection();
        }
        return challengeNum;
    }

    @Override
    public VerifyMiddleResult verifyIdentityTicket(String challenge, String identityTicket, String appServerID) {
        // Delegates with signature checking turned off.
        return verifyIdentityTicket(challenge,identityTicket,appServerID,false);
    }

    @Override
    public VerifyMiddleResult verifyIdentityTicket(String challenge, String identityTicket,String appServerID, boolean isVerifySignature) {
        if(StringUtil.isNullOrBlank(httpAddress)){
            throw new TrustServiceException("身份认证服务地址为空！");
        }
        VerifyMiddleResult result = new VerifyMiddleResult();
        // Missing inputs return a -1 status instead of throwing, unlike a blank address;
        // appServerID is not checked here.
        if (challenge == null || challenge.length() == 0 || identityTicket == null || identityTicket.length() == 0) {
            result.setVerifyStatus(-1);
            result.setError("参数不合法，挑战数/票据为空！");
            return result;
        }
        String paramValue = buildTicketVerifyRequestParam(challenge, identityTicket,appServerID);

        HttpResponse response = null;
        String verifyTicketUrl = httpAddress + VERIFYTICKET_URL;
        HttpPost httppost = new HttpPost(verifyTicketUrl);
        try {
            httppost.setEntity(HttpClient4Util.buildInputStreamEntityParam(paramValue));
            response = httpClient.execute(httppost);
            HttpEntity responseEntity = response.getEntity();
            String vitXml = EntityUtils.toString(responseEntity, "UTF-8");

            // A blank body takes the else branch, whose Exception is caught below and turned into
            // a -1 result rather than propagated.
            if (vitXml != null && !"".equals(vitXml.trim())) {
                //返回的XML数据转成POJO
                try {
                    // A parse failure is rethrown with the raw XML in the message, then caught by
                    // the outer handler, which sets status -1.
                    result = XmlUtilities.deserialize(VerifyMiddleResult.class, vitXml);
                } catch (Exception e) {
                    throw new Exception("票据结果XML反序列化为POJO对象出错，XML=" + vitXml);
                }

                // A missing object or empty result field ends the call with -1, and any
                // server-side error text is appended to the message.
                if (result == null || result.getResult() == null || result.getResult().length() == 0) {
                    if (result == null) {
                        result = new VerifyMiddleResult();
                    }
                    result.setVerifyStatus(-1);
                    result.setError("返回验证结果空：" + result.getError());
                    return result;
                }

                // The result field arrives as Base64 of UTF-8 XML; from here on it holds the plain
                // XML that both the signature check and callers read.
                result.setResult(new String(Base64.decode(result.getResult()), "UTF-8"));

                // The verifying certificate comes from asinfo inside the decoded ticket result; if
                // that element is absent, the check is skipped and the sign status is left unset.
                if (isVerifySignature && result.getResult() != null) {
                    VerifyIdentityTicketResult vitr = XmlUtilities.deserialize(VerifyIdentityTicketResult.class,result.getResult());
                    if(vitr != null && vitr.getAsinfo() != null){
                        byte[] cert = vitr.getAsinfo().getCert();
                        boolean signflag = false;

                        try {
                            // The signature is checked over the UTF-8 bytes of the decoded result
                            // text against the Base64-decoded signature field; any exception, such
                            // as bad Base64 or a bad certificate, counts as a failed check.
                            signflag = CryptoUtil.verifySignature(cert, result.getResult().getBytes("UTF-8"), Base64.decode(result.getSignature()));
                        } catch (Exception e) {
                            signflag = false;
                        }

                        if (signflag) {
                            //验签成功
                            result.setVerifySignStatus(0);
                        } else {
                            // A failed signature marks the whole verification as -1, not only the
                            // sign status.
                            result.setVerifyStatus(-1);
                            result.setVerifySignStatus(-1);
                            result.setError("验签失败");
                        }
                    }
                }
            }else{
                throw new Exception("到用户认证[url=" + (verifyTicketUrl) + "]验证票据失败，无返回结果，请求原文为" + (paramValue));
            }
        } catch (ConnectTimeoutException e){
            throw new TrustServiceException("连接超时，请检查身份认证服务是否可用！", e);
        }catch (Exception e) {
            // Any failure other than a connect timeout is returned as a -1 result instead of
            // thrown; result may already hold the deserialized server object at this point.
            System.out.println("验证票据出错[challenge=" + (challenge) + ",identityTicket=" + (identityTicket) + "]：" + e.getMessage());
            e.printStackTrace();
            result.setVerifyStatus(-1);
            result.setError("验证票据出错：" + e.getMessage());
            return result;
        }finally{
            httppost.releaseConnection();
        }
        return result;
    }

    @Override
    public VerifyIdentityCertResult verifyCert(byte[] cert) {
        return verifyCert(cert, false);
    }

    @Override
    public VerifyIdentityCertResult verifyCert(byte[] cert, boolean isVerifySignature) {

        // Unlike ticket verification, bad input here throws instead of returning a status.
        if(StringUtil.isNullOrBlank(httpAddress)){
            throw new TrustServiceException("身份认证服务地址为空！");
        }
        if(ArrayUtil.isEmpty(cert)){
            throw new TrustServiceException("参数不合法，证书为空！");
        }
        // The same type value is sent in every certificate request from this class.
        String resultType = "1";
        String paramValue = buildCertVerifyRequestParam(cert, resultType);

        HttpResponse response = null;
        HttpPost httppost = new HttpPost(httpAddress + VERIFYCERT_URL);
        VerifyIdentityCertResult certVerifyResult = null;
        try {
            httppost.setEntity(HttpClient4Util.buildInputStreamEntityParam(paramValue));
            response = httpClient.execute(httppost);
            HttpEntity responseEntity = response.getEntity();
            String vitXml = EntityUtils.toString(responseEntity, "UTF-8");
            // The response is nested three deep: outer XML whose result is Base64, inner XML whose
            // resultinfo is Base64 again, and that decodes to the ResultInfo XML.
            VerifyCertMiddleResult result = XmlUtilities.deserialize(VerifyCertMiddleResult.class,vitXml);

            if(result == null || result.getResult() == null){
                // certVerifyResult is still null here, so callers receive null when the server
                // gave no result.
                return certVerifyResult;
            }
            result.setResult(new String(Base64.decode(result.getResult()), "UTF-8"));
            certVerifyResult = XmlUtilities.deserialize(
                    VerifyIdentityCertResult.class, result.getResult());

            // resultinfo is replaced by its decoded text, which is exactly what the signature
            // check below verifies.
            certVerifyResult.setResultinfo(new String(Base64.decode(certVerifyResult.getResultinfo()), "UTF-8"));
            certVerifyResult.setResultVo(XmlUtilities.deserialize(VerifyIdentityCertResult.ResultInfo.class,certVerifyResult.getResultinfo()));

            // Here the signer certificate is verifiercert from the decoded resultinfo, and
            // signdata is used as raw bytes without the Base64 step the ticket path applies.
            if(isVerifySignature && certVerifyResult.getSigndata() != null){
                byte[] signer = certVerifyResult.getSigndata();
                VerifyIdentityCertResult.ResultInfo resultInfo = certVerifyResult.getResultVo();
                if(!ArrayUtil.isEmpty(signer) && resultInfo.getVerifiercert()!= null){
                    byte[] certData = resultInfo.getVerifiercert();
                    boolean signflag = false;
                    try {
                        signflag = CryptoUtil.verifySignature(certData, certVerifyResult.getResultinfo().getBytes("UTF-8"), signer);
                    } catch (Exception e) {
                        signflag = false;
                    }
                    if (signflag) {
                        certVerifyResult.setVerifySignStatus(0);
                    } else {
                        // Unlike the ticket path, a failed signature sets only the sign status and
                        // the error, leaving any other status unchanged.
                        certVerifyResult.setVerifySignStatus(-1);
                        certVerifyResult.setError("验签失败");
                    }
                }
            }
        } catch (ConnectTimeoutException e){
            throw new TrustServiceException("连接超时，请检查身份认证服务是否可用！", e);
        }catch (Exception e) {
            e.printStackTrace();
            throw new TrustServiceException("验证证书出错！",e);
        }finally{
            httppost.releaseConnection();
        }
        return certVerifyResult;
    }

    /**
     * Values are escaped so ticket or challenge text containing &, < or > cannot break the element
     * structure.
     */
    private String buildTicketVerifyRequestParam(String challenge, String identityTicket,String appServerID) {
        StringBuffer str = new StringBuffer();
        str.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        str.append("<verifyidentityticketreq version=\"1\">");
        str.append("<challenge>").append(escapeXml(challenge)).append("</challenge>");
        str.append("<identityticket>").append(escapeXml(identityTicket)).append("</identityticket>");
        str.append("<appserverid>").append(escapeXml(appServerID)).append("</appserverid>");
        str.append("</verifyidentityticketreq>");
        return str.toString();
    }

    // 转义XML文本中的特殊字符，null 原样返回
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // Ampersand goes first so the & produced by later replacements is not escaped twice, e.g.
        // "a<b&c" becomes "a<b&amp;c" and then "a&lt;b&amp;c".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String buildCertVerifyRequestParam(byte[] cert, String resultType) {
        StringBuffer str = new StringBuffer();
        // Fourteen digits running from year to second, followed by a literal "Z".
        String requesttime = DateUtil.format("yyyyMMddHHmmss") + "Z";
        str.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        str.append("<certverifyreq version=\"1\">");
        str.append("<type>").append(resultType).append("</type>");
        try {
            // Base64 output is plain ASCII, so the certificate needs no XML escaping.
            str.append("<requestercert>").append(new String(Base64.encode(cert),"UTF-8")).append("</requestercert>");
        } catch (UnsupportedEncodingException e) {
            throw new TrustServiceException("编码出错");
        }
        str.append("<requesttime>").append(requesttime).append("</requesttime>");
        str.append("</certverifyreq>");
        return str.toString();
    }

    @Override
    public String getRemoteAddress() {
        return httpAddress;
    }

    @Override
    public void setRemoteAddress(String remoteAddress) {
        this.httpAddress = remoteAddress;
    }
    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and JVM class initialization
     * ensures it is built once; every caller of getInstance shares its address and client.
     */
    private static class SingletonHolder{
        private static final IdentityHttppostClientImpl INSTANCE = new IdentityHttppostClientImpl();
    }
    /**
     * Package-private, so classes in this package can create separate instances, each with its own
     * address and client.
     */
    IdentityHttppostClientImpl(){

    }
    public static final IdentityHttppostClientImpl getInstance(){
        return SingletonHolder.INSTANCE;
    }

    @Override
    public HttpClient getHttpClient() {
        return httpClient;
    }

    @Override
    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }
}
