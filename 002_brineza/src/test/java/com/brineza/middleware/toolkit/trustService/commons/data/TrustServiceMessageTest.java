/*
 * Builds trust service envelopes by hand and checks how the TrustServiceMessage constructors read
 * them back. A signed envelope must verify with its signer's certificate and be refused once its
 * content changes or another certificate is given, and an unknown protection type is refused.
 * request() and envelope() build a plain type 0 envelope around a SignatureContent; the tests then
 * change its type and signature.
 */
package com.brineza.middleware.toolkit.trustService.commons.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brineza.middleware.toolkit.trustService.authorization.support.vo.AuthenticationServiceRequest;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;

import org.junit.Test;

import stubs.trust.ServerKey;

/**
 * 信任服务报文：封装、序列化与读回
 */
public class TrustServiceMessageTest {

	static AuthenticationServiceRequest request() {
		AuthenticationServiceRequest request = new AuthenticationServiceRequest();
		request.setSubjectId("张三");
		request.setObjectId("app-1");
		return request;
	}

	static TrustServiceMessage envelope(SignatureContent content) {
		TrustServiceMessage tsm = new TrustServiceMessage();
		tsm.setType(0);
		// The content is serialized as UTF-8 before it is stored, so a signature made later over
		// getSignatureContent() covers exactly these bytes.
		tsm.setSignatureContent(content.toBytes("UTF-8"));
		return tsm;
	}

	@Test
	public void signedEnvelopeIsRefusedWhenTamperedOrCheckedWithAnotherCertificate() throws Exception {
		ServerKey peer = new ServerKey("peer");
		SignatureContent sc = new SignatureContent();
		sc.setContent(new SignatureContent.Content(request()));
		TrustServiceMessage signed = envelope(sc);
		// Type 1 together with peer's PKCS#7 signature makes the envelope signed, and the
		// two-argument constructor checks it against peer's certificate.
		signed.setType(1);
		signed.setSignature(peer.signPkcs7(signed.getSignatureContent()));
		assertEquals("张三", new SignatureContent(new TrustServiceMessage(signed.toBytes("UTF-8"), peer.getCertificate())
				.getSignatureContent()).getContent().getAuthenticationServiceRequest().getSubjectId());

		TrustServiceMessage tampered = new TrustServiceMessage(signed.toBytes("UTF-8"));
		// Swapping app-1 for app-2 changes the signed content but keeps the old signature, so
		// verification has to fail.
		tampered.setSignatureContent(new String(tampered.getSignatureContent(), "UTF-8").replace("app-1", "app-2").getBytes("UTF-8"));
		// Each pair holds the envelope bytes and the certificate to check them with; both pairs
		// must be refused with a message starting 验签失败.
		byte[][][] refused = { { tampered.toBytes("UTF-8"), peer.getCertificate() },
				{ signed.toBytes("UTF-8"), new ServerKey("other").getCertificate() } };
		for (byte[][] r : refused) {
			try {
				new TrustServiceMessage(r[0], r[1]);
				fail();
			} catch (TrustServiceException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("验签失败"));
			}
		}
	}

	@Test
	public void unknownProtectionTypeIsRefused() {
		TrustServiceMessage tsm = envelope(new SignatureContent());
		// Type 4 is not a protection type the reading constructor accepts, so parsing throws
		// instead of returning an envelope.
		tsm.setType(4);
		try {
			new TrustServiceMessage(tsm.toBytes("UTF-8"));
			fail();
		} catch (TrustServiceException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("安全保护类型不正确"));
		}
	}
}
