/*
 * Drives resource pushes into a ResourceReceiver and checks what reaches resourcesPersistence. One
 * test lets ResourceForTest push its data unsigned and reads the received maps back by resource
 * type through all(). The other posts signed envelopes itself with post() and reads their results
 * with result(). Each test starts its own receiver on a free port and stops it in finally.
 */
package com.brineza.middleware.toolkit.trustService.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brineza.middleware.toolkit.trustService.authorization.support.vo.Permission;
import com.brineza.middleware.toolkit.trustService.commons.data.SignatureContent;
import com.brineza.middleware.toolkit.trustService.commons.data.TrustServiceMessage;
import com.brineza.middleware.toolkit.trustService.commons.data.TrustServiceResponse;
import com.brineza.middleware.toolkit.trustService.commons.util.CryptoUtil;
import com.brineza.middleware.toolkit.trustService.commons.util.HttpClient4Util;
import com.brineza.middleware.toolkit.trustService.resource.support.enums.ResourceTypeEnum;
import com.brineza.middleware.toolkit.trustService.resource.support.view.RmsApplicationView;
import com.brineza.middleware.toolkit.trustService.resource.support.view.RmsNetworkView;
import com.brineza.middleware.toolkit.trustService.resource.support.view.RmsOrganizationView;
import com.brineza.middleware.toolkit.trustService.resource.support.view.RmsUserView;
import com.brineza.middleware.toolkit.trustService.resource.test.ResourceForTest;
import com.brineza.security.cryptography.provider.wjb.WjbDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

/**
 * 资源同步：RMS推送到Jetty中的业务应用(ResourceReceiver)，资源以视图交给resourcesPersistence
 */
public class ResourceSynchronizationTest {

	/**
	 * Concatenates the list stored under the type's name in each received map, in arrival order.
	 * Every map must hold a list under that name, because addAll rejects null. The cast is
	 * unchecked, so T has to match what was stored for that type.
	 */
	@SuppressWarnings("unchecked")
	private static <T> List<T> all(ResourceReceiver receiver, ResourceTypeEnum type) {
		List<T> all = new ArrayList<T>();
		for (Map<String, Object> map : receiver.received) {
			all.addAll((List<T>) map.get(type.name()));
		}
		return all;
	}

	/** ResourceForTest推送xml/*.txt中的用户、机构、应用、网络资源与授权信息，每次回复成功后推下一条 */
	@Test
	public void pushesReachPersistenceAsViews() throws Exception {
		ResourceReceiver receiver = new ResourceReceiver(false);
		String url = receiver.start(0, null, null);
		try {
			ResourceForTest.startTestService(url, false, ResourceTypeEnum.User, ResourceTypeEnum.Organization,
					ResourceTypeEnum.Application, ResourceTypeEnum.Network, ResourceTypeEnum.Information);
			// Pushes arrive while this thread waits. The loop polls every 100 ms for at most 600
			// rounds, about a minute, and stops early once 21 maps have arrived.
			for (int i = 0; i < 600 && receiver.received.size() < 21; i++) {
				Thread.sleep(100);
			}
			// The per-type counts asserted below, 7 + 6 + 4 + 1 + 3, also sum to 21.
			assertEquals(21, receiver.received.size());
			assertEquals("push", receiver.received.get(0).get("requestType"));

			List<RmsUserView> users = all(receiver, ResourceTypeEnum.User);
			assertEquals(7, users.size());
			assertEquals("张三", users.get(0).getName());
			assertEquals(Arrays.asList("org-002"), users.get(0).getOrgNo());
			assertEquals("zhangsan", users.get(0).getAccount());
			assertEquals("机构用户", users.get(6).getType());

			List<RmsOrganizationView> orgs = all(receiver, ResourceTypeEnum.Organization);
			assertEquals(6, orgs.size());
			assertEquals("org-002", orgs.get(3).getParentNo());
			assertEquals("010-12345678", orgs.get(4).getTelephoneNumber());

			List<RmsApplicationView> apps = all(receiver, ResourceTypeEnum.Application);
			assertEquals(4, apps.size());
			assertEquals(ResourceForTest.getTestAppNo(), apps.get(0).getNo());
			assertEquals("8080", apps.get(0).getPort());

			List<RmsNetworkView> nets = all(receiver, ResourceTypeEnum.Network);
			assertEquals(1, nets.size());
			assertEquals(Arrays.asList("TCP", "UDP"), nets.get(0).getProtocol());
			assertEquals(Arrays.asList("org-002", "org-003"), nets.get(0).getTargetOrgNo());

			List<Permission.Policy> policies = all(receiver, ResourceTypeEnum.Information);
			assertEquals(3, policies.size());
			assertEquals("user-001", policies.get(2).getSubjectId());
			assertEquals(Arrays.asList("app-003"), policies.get(2).getObjectIds());
			assertEquals(Integer.valueOf(1), policies.get(2).getAuthType());
		} finally {
			receiver.stop();
		}
	}

	/**
	 * Posts the envelope text as the form field request and parses the reply as an envelope
	 * checked against cert.
	 */
	private static TrustServiceMessage post(String url, String envelope, byte[] cert) throws Exception {
		HttpPost post = new HttpPost(url);
		post.setEntity(HttpClient4Util.buildFormParam("request", envelope));
		String reply = EntityUtils.toString(HttpClient4Util.buildHttpClient(5000, 5000, 5000, 2, 2).execute(post).getEntity(), "UTF-8");
		return new TrustServiceMessage(reply.getBytes("UTF-8"), cert);
	}

	private static TrustServiceResponse result(TrustServiceMessage reply) {
		return new SignatureContent(reply.getSignatureContent()).getContent().getResult();
	}

	/** 带签名的推送：用RMS证书验签，回复用应用证书签名；签名与内容不符的推送被拒绝，不入库 */
	@Test
	public void signedPushesAreChecked() throws Exception {
		// One certificate of device key 1 serves as both the RMS and the application certificate,
		// so the receiver checks the push and signs its reply with the same key signPKCS7 uses.
		WjbDevice device = new WjbDevice("WjbEcc", "3&11111111");
		byte[] cert = device.exportCert(1).getDer();
		device.free();
		ResourceReceiver receiver = new ResourceReceiver(false);
		String url = receiver.start(0, cert, cert);
		try {
			SignatureContent sc = new SignatureContent();
			sc.setContent(new SignatureContent.Content(ResourceRegisterTemplateTest.user("u-9", "王九")));
			TrustServiceMessage push = new TrustServiceMessage();
			push.setType(1);
			push.setSignatureContent(sc.toBytes("UTF-8"));
			push.setSignature(CryptoUtil.signPKCS7(push.getSignatureContent(), cert));

			// The reply comes back signed, type 1, with status 0, and the pushed user reaches
			// persistence.
			TrustServiceMessage reply = post(url, new String(push.toBytes("UTF-8"), "UTF-8"), cert);
			assertEquals(1, reply.getType());
			assertEquals(0, result(reply).getStatus());
			List<RmsUserView> users = all(receiver, ResourceTypeEnum.User);
			assertEquals("王九", users.get(0).getName());

			// The content changes to another user while the old signature stays, so the receiver
			// must refuse it. received still holding one entry shows nothing was stored.
			sc.setContent(new SignatureContent.Content(ResourceRegisterTemplateTest.user("u-10", "赵十")));
			push.setSignatureContent(sc.toBytes("UTF-8"));
			TrustServiceResponse refused = result(post(url, new String(push.toBytes("UTF-8"), "UTF-8"), cert));
			assertEquals(1, refused.getStatus());
			assertTrue(refused.getFailReason(), refused.getFailReason().contains("验签失败"));
			assertEquals(1, receiver.received.size());
		} finally {
			receiver.stop();
		}
	}
}
