package com.brineza.middleware.toolkit.trustService.commons.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brineza.middleware.toolkit.trustService.authorization.support.vo.AuthenticationServiceRequest;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;

import org.junit.Test;

/**
 * 信任服务报文：构建、序列化与读回
 */
public class TrustServiceMessageTest {

	static AuthenticationServiceRequest request() {
		AuthenticationServiceRequest request = new AuthenticationServiceRequest();
		request.setSubjectId("张三");
		request.setObjectId("app-1");
		request.setApplicationId("pep-1");
		return request;
	}

	static TrustServiceMessage envelope(SignatureContent content) {
		TrustServiceMessage tsm = new TrustServiceMessage();
		tsm.setType(0);
		tsm.setSignatureContent(content.toBytes("UTF-8"));
		return tsm;
	}

	@Test
	public void requestEnvelopeReadsBack() {
		SignatureContent sc = new SignatureContent();
		sc.setNonce(new byte[] { 1, 2, 3 });
		sc.setContent(new SignatureContent.Content(request()));

		TrustServiceMessage read = new TrustServiceMessage(envelope(sc).toBytes("UTF-8"));
		assertEquals("1.0", read.getVersion());
		assertEquals(0, read.getType());
		SignatureContent inner = new SignatureContent(read.getSignatureContent());
		assertArrayEquals(new byte[] { 1, 2, 3 }, inner.getNonce());
		AuthenticationServiceRequest back = inner.getContent().getAuthenticationServiceRequest();
		assertEquals("张三", back.getSubjectId());
		assertEquals("app-1", back.getObjectId());
		assertEquals("pep-1", back.getApplicationId());
		assertTrue(new String(request().toBytes("UTF-8")).contains("<pepId>pep-1</pepId>"));
	}

	@Test
	public void responseEnvelopeReadsBack() {
		TrustServiceResponse failed = new TrustServiceResponse(1, "资源不存在");
		assertEquals("资源不存在", new TrustServiceResponse(failed.toBytes("GBK"), "GBK").getFailReason());

		SignatureContent sc = new SignatureContent();
		sc.setContent(new SignatureContent.Content(failed));
		String xml = new String(envelope(sc).toBytes("UTF-8"));
		TrustServiceResponse back = new SignatureContent(new TrustServiceMessage(xml).getSignatureContent()).getContent().getResult();
		assertEquals(1, back.getStatus());
		assertEquals("资源不存在", back.getFailReason());
	}

	@Test
	public void unknownProtectionTypeIsRefused() {
		TrustServiceMessage tsm = envelope(new SignatureContent());
		tsm.setType(4);
		try {
			new TrustServiceMessage(tsm.toBytes("UTF-8"));
			fail();
		} catch (TrustServiceException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("安全保护类型不正确"));
		}
	}
}
