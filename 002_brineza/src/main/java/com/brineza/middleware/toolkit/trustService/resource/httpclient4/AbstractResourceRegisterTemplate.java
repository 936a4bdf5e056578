/*
 * Registers resources with a remote service over HTTP and returns the service's result. A subclass
 * supplies the Resources. registerResource wraps them with a random nonce into XML, optionally
 * signs that XML with a PKCS7 signature, posts it as a form field, then parses the reply twice to
 * reach the result. The HTTP client is built once, on the first send, from the timeout and pool
 * fields. Every failure reaches the caller as a TrustServiceException.
 */
package com.brineza.middleware.toolkit.trustService.resource.httpclient4;

import com.brineza.middleware.toolkit.trustService.commons.base.interfaces.HttpClientSetable;
import com.brineza.middleware.toolkit.trustService.commons.data.SignatureContent;
import com.brineza.middleware.toolkit.trustService.commons.data.TrustServiceMessage;
import com.brineza.middleware.toolkit.trustService.commons.data.TrustServiceResponse;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.commons.util.ArrayUtil;
import com.brineza.middleware.toolkit.trustService.commons.util.CryptoUtil;
import com.brineza.middleware.toolkit.trustService.commons.util.HttpClient4Util;
import com.brineza.middleware.toolkit.trustService.commons.util.StringUtil;
import com.brineza.middleware.toolkit.trustService.commons.util.XmlUtilities;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.Resources;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;

/**
 * 提供给资源注册用的客户端
 */
public abstract class AbstractResourceRegisterTemplate implements HttpClientSetable {

	/**
	 * Endpoint of the registration service; sendMessage refuses to send while it is null or blank.
	 */
	private String resouceRegisterUrl = "";
	/**
	 * These five settings feed HttpClient4Util.buildHttpClient and are read only when the client
	 * is first built.
	 */
	private int requestconnectiontimeout = 30000;
	private int connectiontimeout = 3000;
	private int timeout = 5000;
	private int maxconnectios = 100;
	private int maxconnectiosperroute = 100;
	/**
	 * Built on first send and then reused for every later request on this instance; it is never
	 * rebuilt.
	 */
	private HttpClient httpClient;

	/**
	 * 资源注册 明文传输
	 * 
	 * @throws TrustServiceException
	 */
	public final TrustServiceResponse registerResource() {
		// Null certificates take the plain path: message type 0, no signature, and the reply is
		// read by the single-argument TrustServiceMessage constructor.
		return this.registerResource(null, null);
	}

	/**
	 * 资源注册 签名传输
	 * 
	 * @throws TrustServiceException
	 */
	public final TrustServiceResponse registerResource(byte[] appCert, byte[] rmsCert) {

		// Order is fixed: build resources, wrap and optionally sign, send, then decode the
		// signature content from the reply.
		try {
			Resources resources = buildResources();
			String message = buildDataProtectFormatXml(resources, appCert);
			TrustServiceMessage tsm = sendMessage(message, rmsCert);
			// The reply's signature-content bytes are parsed again into a SignatureContent, whose
			// inner content carries the result.
			SignatureContent sc = new SignatureContent(tsm.getSignatureContent());

			return sc.getContent().getResult();
		} catch (UnsupportedEncodingException e) {
			// The encoding exception is replaced by a fixed message without attaching it as the
			// cause.
			throw new TrustServiceException("编码格式错误");
		} catch (Exception e) {
			// This also catches TrustServiceException from the helpers, so their messages arrive
			// prefixed and nested.
			throw new TrustServiceException("资源注册出错：" + e.getMessage(), e);
		}
	}

	/**
	 * 创建资源信息对象
	 */
	protected abstract Resources buildResources();

	/**
	 * Returns the serialized TrustServiceMessage whose payload is the serialized SignatureContent
	 * (resources plus nonce) as UTF-8 bytes.
	 */
	private String buildDataProtectFormatXml(Resources resources, byte[] appCert) throws UnsupportedEncodingException {

		// 签名数据
		SignatureContent.Content content = new SignatureContent.Content(resources);

		// 签名数据
		SignatureContent signatureContent = new SignatureContent();
		// A fresh random nonce per call makes two registrations of identical resources serialize
		// differently.
		signatureContent.setNonce(CryptoUtil.generateRandom().getBytes("UTF-8"));
		signatureContent.setContent(content);
		String xmlSignatureContent = XmlUtilities.serialize(signatureContent, "UTF-8");

		TrustServiceMessage message = new TrustServiceMessage();
		// Unsigned defaults, which the signing branch below overwrites.
		message.setType(0);
		message.setSignAlgorithmOid("");
		message.setEncryptAlgorithmOid("");
		message.setSignature(null);
		message.setSignatureContent(xmlSignatureContent.getBytes("UTF-8"));

		// With a certificate the type becomes 1 and the signature covers the exact UTF-8 bytes
		// stored as signature content.
		if (!ArrayUtil.isEmpty(appCert)) {
			// 内容签名
			message.setType(1);
			message.setSignAlgorithmOid(CryptoUtil.getSignAlgOid());
			byte[] signature = CryptoUtil.signPKCS7(xmlSignatureContent.getBytes("UTF-8"), appCert);
			message.setSignature(signature);

			// 签名自验证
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

		// 使用连接池
		if (httpClient == null) {
			// Creation is double-checked under a class-wide lock, so concurrent first calls build
			// only one client.
			synchronized (AbstractResourceRegisterTemplate.class) {
				if (httpClient == null) {
					httpClient = HttpClient4Util.buildHttpClient(requestconnectiontimeout, connectiontimeout, timeout, maxconnectios,
							maxconnectiosperroute);
				}
			}
		}

		HttpResponse response = null;
		HttpPost httppost = new HttpPost(resouceRegisterUrl);
		try {
			// The whole XML message travels as the single form parameter "request".
			httppost.setEntity(HttpClient4Util.buildFormParam("request", message));
			response = httpClient.execute(httppost);

			HttpEntity responseEntity = response.getEntity();
			String xmlResp = EntityUtils.toString(responseEntity, "UTF-8");
			TrustServiceMessage result = null;

			// With the server certificate the reply bytes go to the two-argument constructor
			// together with that certificate; otherwise the raw string is parsed.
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
			// Runs on success and on failure, so the pooled connection is always released.
			httppost.releaseConnection();
		}

	}

	public String getResouceRegisterUrl() {
		return resouceRegisterUrl;
	}

	public void setResouceRegisterUrl(String resouceRegisterUrl) {
		this.resouceRegisterUrl = resouceRegisterUrl;
	}

	/**
	 * Like the other pool and timeout setters, this takes effect only if called before the first
	 * send builds the client.
	 */
	@Override
	public void setConnectionTimeout(int connectiontimeout) {
		this.connectiontimeout = connectiontimeout;
	}

	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public void setRequestconnectiontimeout(int requestconnectiontimeout) {
		this.requestconnectiontimeout = requestconnectiontimeout;
	}

	@Override
	public void setMaxconnectios(int maxconnectios) {
		this.maxconnectios = maxconnectios;
	}

	@Override
	public void setMaxconnectiosperroute(int maxconnectiosperroute) {
		this.maxconnectiosperroute = maxconnectiosperroute;
	}

}
