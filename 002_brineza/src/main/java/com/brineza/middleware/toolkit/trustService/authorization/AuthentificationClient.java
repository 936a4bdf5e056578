package com.brineza.middleware.toolkit.trustService.authorization;

import com.brineza.middleware.toolkit.trustService.commons.data.TrustServiceMessage;

/**
 * 授权服务客户端验证接口
 */
public interface AuthentificationClient {
	/**
	 * 验证接口，返回{@link com.brineza.middleware.toolkit.trustService.commons.data.TrustServiceMessage}对象
	 * @param subjectNo 主体号，一般为用户编码
	 * @param objectNo 客体号
	 * @return {@link com.brineza.middleware.toolkit.trustService.commons.data.TrustServiceMessage}对象
	 */
	TrustServiceMessage authenticate(final String subjectNo,final String objectNo);
	/**
	 * 验证接口，返回{@link com.brineza.middleware.toolkit.trustService.commons.data.TrustServiceMessage}对象
	 * @param subjectNo 主体号，一般为用户编码
	 * @param objectNo 客体号
	 * @param appCert 应用证书，为空时不签名
	 * @param authCert 认证证书
	 * @return {@link com.brineza.middleware.toolkit.trustService.commons.data.TrustServiceMessage}对象
	 */
	TrustServiceMessage authenticate(final String subjectNo,final String objectNo, byte[] appCert, byte[] authCert);
	/**
	 * 验证接口，返回字符串
	 * @param subjectNo 主体号，一般为用户编码
	 * @param objectNo 客体号
	 * @return 原样返回服务端响应内容
	 */
	String authenticateString(final String subjectNo,final String objectNo);
}
