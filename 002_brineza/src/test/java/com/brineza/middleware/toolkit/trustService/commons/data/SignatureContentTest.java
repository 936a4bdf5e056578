package com.brineza.middleware.toolkit.trustService.commons.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brineza.middleware.toolkit.trustService.authorization.support.vo.AuthenticationServiceRequest;

import org.junit.Test;

/**
 * 签名内容：授权请求与信任服务返回结果的构建与读回
 */
public class SignatureContentTest {

	static AuthenticationServiceRequest request() {
		AuthenticationServiceRequest request = new AuthenticationServiceRequest();
		request.setSubjectId("张三");
		request.setObjectId("app-1");
		request.setApplicationId("pep-1");
		return request;
	}

	@Test
	public void requestReadsBack() {
		SignatureContent sc = new SignatureContent();
		sc.setNonce(new byte[] { 1, 2, 3 });
		sc.setContent(new SignatureContent.Content(request()));

		SignatureContent back = new SignatureContent(sc.toBytes("GBK"), "GBK");
		assertArrayEquals(new byte[] { 1, 2, 3 }, back.getNonce());
		AuthenticationServiceRequest r = back.getContent().getAuthenticationServiceRequest();
		assertEquals("张三", r.getSubjectId());
		assertEquals("app-1", r.getObjectId());
		assertEquals("pep-1", r.getApplicationId());
		assertTrue(new String(request().toBytes("UTF-8")).contains("<pepId>pep-1</pepId>"));
	}

	@Test
	public void responseReadsBack() {
		TrustServiceResponse failed = new TrustServiceResponse(1, "资源不存在");
		assertEquals("资源不存在", new TrustServiceResponse(failed.toBytes("GBK"), "GBK").getFailReason());

		SignatureContent sc = new SignatureContent();
		sc.setContent(new SignatureContent.Content(failed));
		TrustServiceResponse back = new SignatureContent(sc.toBytes("UTF-8")).getContent().getResult();
		assertEquals(1, back.getStatus());
		assertEquals("资源不存在", back.getFailReason());
	}
}
