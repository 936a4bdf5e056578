/*
 * Registers this application's resources with a remote resource service over HTTP. A subclass
 * supplies the Resources through buildResources. registerResource wraps them in a SignatureContent
 * with a fresh nonce and serializes that into a TrustServiceMessage XML envelope, signed with
 * PKCS#7 when an application certificate is given. It posts the envelope as the form parameter
 * "request" and parses the reply into a TrustServiceResponse. The register URL must be set before
 * any call, and the HttpClient is built on the first send from the timeout and pool fields.
 */
package com.brineza.middleware.toolkit.trustService.resource;

import com.brineza.middleware.toolkit.trustService.commons.base.interfaces.HttpClientSetable;
import com.brineza.middleware.toolkit.trustService.commons.data.SignatureContent;
import com.brineza.middleware.toolkit.trustService.commons.data.TrustServiceMessage;
import com.brineza.middleware.toolkit.trustService.commons.data.TrustServiceResponse;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.commons.util.ArrayUtil;
import com.brineza.middleware.toolkit.trustService.commons.util.CryptoUtil;
import com.brineza.middleware.toolkit.trustService.commons.util.FileUtilities;
import com.brineza.middleware.toolkit.trustService.commons.util.HttpClient3Util;
import com.brineza.middleware.toolkit.trustService.commons.util.StringUtil;
import com.brineza.middleware.toolkit.trustService.commons.util.XmlUtilities;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.Resources;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

public abstract class AbstractResourceRegisterTemplate implements HttpClientSetable {
    /**
     * Must be non-blank before registerResource is called, otherwise sendMessage throws before any
     * request is made.
     */
    private String resouceRegisterUrl = "";
    private int requestconnectiontimeout = 30000;
    private int connectiontimeout = 3000;
    private int timeout = 5000;
    private int maxconnectios = 100;
    private int maxconnectiosperroute = 100;

    private HttpClient httpClient;

    /**
     * With no certificates the request goes out unsigned as type 0, and the reply is parsed
     * without a service certificate.
     */
    public final TrustServiceResponse registerResource() {
        return registerResource(null, null);
    }

    public final TrustServiceResponse registerResource(byte[] appCert, byte[] rmsCert) {
        try {
            Resources resources = buildResources();
            String message = buildDataProtectFormatXml(resources, appCert);
            TrustServiceMessage tsm = sendMessage(message, rmsCert);
            SignatureContent sc = new SignatureContent(tsm.getSignatureContent());
            return sc.getContent().getResult();
        } catch (UnsupportedEncodingException e) {
            throw new TrustServiceException("编码格式错误");
        } catch (Exception e) {
            throw new TrustServiceException("资源注册出错：" + e.getMessage(), e);
        }
    }


    /**
     * 构建资源注册报文
     */
    private String buildDataProtectFormatXml(Resources resources, byte[] appCert) throws UnsupportedEncodingException {
        SignatureContent.Content content = new SignatureContent.Content(resources);
        SignatureContent signatureContent = new SignatureContent();
        // A new random nonce on each call means two registrations of identical resources produce
        // different signed bytes.
        signatureContent.setNonce(CryptoUtil.generateRandom().getBytes("UTF-8"));
        signatureContent.setContent(content);
        String xmlSignatureContent = XmlUtilities.serialize(signatureContent, "UTF-8");
        TrustServiceMessage message = new TrustServiceMessage();
        message.setType(0);
        message.setSignAlgorithmOid("");
        message.setEncryptAlgorithmOid("");
        message.setSignature(null);
        message.setSignatureContent(xmlSignatureContent.getBytes("UTF-8"));
        // 提供应用证书时对报文进行签名
        if (!ArrayUtil.isEmpty(appCert)) {
            message.setType(1);
            message.setSignAlgorithmOid(CryptoUtil.getSignAlgOid());
            // Signs exactly the UTF-8 bytes stored as the signature content, so the receiver
            // checks the same bytes it reads.
            byte[] signature = CryptoUtil.signPKCS7(xmlSignatureContent.getBytes("UTF-8"), appCert);
            message.setSignature(signature);

            //验证签名
            boolean verify = CryptoUtil.VerifyPKCS7Signature(message.getSignatureContent(), signature, appCert);
            if (!verify) {
                throw new TrustServiceException("签名自验不通过！");
            }
        }
        String xmlMessage = XmlUtilities.serialize(message, "UTF-8");
        return xmlMessage;
    }


    private TrustServiceMessage sendMessage(String message, byte[] rmsCert) {
        if (StringUtil.isNullOrBlank(resouceRegisterUrl)) {
            throw new TrustServiceException("资源注册地址为空，请先配置资源系统接口地址！");
        }
        // Double-checked creation locked on the class object, so concurrent first sends from any
        // instance build their clients one at a time. Setter changes made after this point do not
        // reach the built client.
        if (httpClient == null) {
            synchronized (AbstractResourceRegisterTemplate.class) {
                if (httpClient == null) {
                    httpClient = HttpClient3Util.buildHttpClient(requestconnectiontimeout, connectiontimeout, timeout, maxconnectios, maxconnectiosperroute);
                }
            }
        }
        PostMethod pm = new PostMethod(resouceRegisterUrl);
        // The receiving side reads this same parameter name, as
        // AbstractResourceSynchronizationTemplate does with request.getParameter("request").
        pm.setParameter("request", message);
        try {
            httpClient.executeMethod(pm);
            InputStream is = pm.getResponseBodyAsStream();
            String xmlResp = FileUtilities.printInputStream(is);
            TrustServiceMessage result = null;
            // With rmsCert the reply goes to the constructor that also takes the service
            // certificate; otherwise it is parsed from the XML text alone.
            if (!ArrayUtil.isEmpty(rmsCert)) {
                result = new TrustServiceMessage(xmlResp.getBytes("UTF-8"), rmsCert);
            } else {
                result = new TrustServiceMessage(xmlResp);
            }
            return result;
        } catch (ConnectTimeoutException e) {
            throw new TrustServiceException("连接超时，请检查资源注册服务系统是否可用！", e);
        } catch (Exception e) {
            throw new TrustServiceException("应用接入出错：" + e.getMessage(), e);
        } finally {
            // Runs on every path: frees the connection and, with an idle time of 0, closes all
            // idle connections in the manager.
            pm.releaseConnection();
            httpClient.getHttpConnectionManager().closeIdleConnections(0L);
        }
    }

    protected abstract Resources buildResources();

    public String getResouceRegisterUrl() {
        return resouceRegisterUrl;
    }

    public void setResouceRegisterUrl(String resouceRegisterUrl) {
        this.resouceRegisterUrl = resouceRegisterUrl;
    }

    @Override
    public void setConnectionTimeout(int connectiontimeout) {
        this.connectiontimeout = connectiontimeout;
    }

    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public void setMaxconnectios(int maxconnectios) {
        this.maxconnectios = maxconnectios;
    }

    @Override
    public void setMaxconnectiosperroute(int maxconnectiosperroute) {
        this.maxconnectiosperroute = maxconnectiosperroute;
    }

    @Override
    public void setRequestconnectiontimeout(int requestconnectiontimeout) {
        this.requestconnectiontimeout = requestconnectiontimeout;
    }
}
