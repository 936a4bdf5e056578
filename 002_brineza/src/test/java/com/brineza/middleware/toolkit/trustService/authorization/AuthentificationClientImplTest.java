/*
 * Checks both authorization client implementations, one per HTTP client library, against the
 * authorization service that StandIns runs. The class rule starts the servers before grant() seeds
 * them with grants and a registered application certificate, so every test sees the same grants.
 * Each test loops over clients(), which builds one client of each kind on the same /auth URL, and
 * decodes the answers through result() and objects().
 */
package com.brineza.middleware.toolkit.trustService.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brineza.bouncycastle.util.encoders.Base64;
import com.brineza.middleware.toolkit.trustService.StandIns;
import com.brineza.middleware.toolkit.trustService.authorization.support.vo.AuthentificationResponse;
import com.brineza.middleware.toolkit.trustService.authorization.support.vo.AuthentificationResult;
import com.brineza.middleware.toolkit.trustService.authorization.support.vo.Permission;
import com.brineza.middleware.toolkit.trustService.commons.data.TrustServiceMessage;
import com.brineza.security.cryptography.provider.wjb.WjbDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * 授权验证：httpclient3与httpclient4两种实现，对授权服务替身
 */
public class AuthentificationClientImplTest {

	@ClassRule
	public static StandIns servers = new StandIns();

	/** certificates of the device's key pairs: signPKCS7 signs with key 1 */
	static byte[] appCert, otherCert;

	@BeforeClass
	public static void grant() throws Exception {
		// 张三 gets app-1 and app-2 and lisi gets only app-1, which is why lisi asking for app-2 is
		// refused later.
		servers.servers().getAuthorization().grant("张三", "app-1");
		servers.servers().getAuthorization().grant("张三", "app-2");
		servers.servers().getAuthorization().grant("lisi", "app-1");
		// Two device objects are opened with the same arguments; key 1's certificate is the one
		// registered for pep-1, and key 0's serves as the certificate that does not match the
		// signing key.
		appCert = new WjbDevice("WjbEcc", "3&11111111").exportCert(1).getDer();
		otherCert = new WjbDevice("WjbEcc", "3&11111111").exportCert(0).getDer();
		servers.servers().getAuthorization().registerApplication("pep-1", appCert);
	}

	/**
	 * Builds a new pair on each call, both named pep-1, the application registered in grant().
	 */
	private static List<AuthentificationClient> clients() {
		String url = servers.url("/auth");
		return Arrays.<AuthentificationClient>asList(
				new com.brineza.middleware.toolkit.trustService.authorization.impl.AuthentificationClientImpl(url, "pep-1"),
				new com.brineza.middleware.toolkit.trustService.authorization.httpclient4.impl.AuthentificationClientImpl(url, "pep-1"));
	}

	/**
	 * Reads only the signed-content bytes of the envelope, so it decodes plain and signed answers
	 * alike.
	 */
	private static AuthentificationResult result(TrustServiceMessage tsm) {
		return new AuthentificationResponse(tsm.getSignatureContent()).getContent().getResult();
	}

	/**
	 * Collects the object ids of all policies in order, and fails the test if any policy names a
	 * subject other than 张三, so it is used only on 张三's answers.
	 */
	private static List<String> objects(AuthentificationResult r) {
		List<String> objects = new ArrayList<String>();
		for (Permission.Policy p : r.getPolicies()) {
			assertEquals("张三", p.getSubjectId());
			objects.addAll(p.getObjectIds());
		}
		return objects;
	}

	@Test
	public void authenticateAnswersThePoliciesOfSubjectAndObject() {
		for (AuthentificationClient client : clients()) {
			AuthentificationResult one = result(client.authenticate("张三", "app-2"));
			assertEquals(0, one.getStatus());
			assertEquals(Arrays.asList("app-2"), objects(one));

			// The object id all returns every grant of the subject, and the assertion expects them
			// in the order grant() made them.
			AuthentificationResult all = result(client.authenticate("张三", "all"));
			assertEquals(Arrays.asList("app-1", "app-2"), objects(all));

			// lisi holds only app-1, so the answer is status 1 with a reason naming unknown
			// resources rather than an exception.
			AuthentificationResult none = result(client.authenticate("lisi", "app-2"));
			assertEquals(1, none.getStatus());
			assertTrue(none.getFailReason(), none.getFailReason().contains("Unknown resources"));
		}
	}

	@Test
	public void signedRequestIsCheckedByTheServerAndItsSignedAnswerByTheClient() {
		byte[] authCert = servers.servers().getAuthorization().getCertificate();
		for (AuthentificationClient client : clients()) {
			// The four-argument form signs the request with the application key and checks the
			// answer against authCert; type 1 marks the returned envelope as signed.
			TrustServiceMessage signed = client.authenticate("张三", "app-1", appCert, authCert);
			assertEquals(1, signed.getType());
			AuthentificationResult r = result(signed);
			assertEquals(r.getFailReason(), 0, r.getStatus());
			assertEquals(Arrays.asList("app-1"), objects(r));

			// Claiming otherCert while the request is still signed with key 1 makes the server's
			// check fail, and the refusal still comes back as a result with status 1.
			AuthentificationResult refused = result(client.authenticate("张三", "app-1", otherCert, authCert));
			assertEquals(1, refused.getStatus());
			assertTrue(refused.getFailReason(), refused.getFailReason().startsWith("signature of the request invalid"));
		}
	}

	@Test
	public void authenticateStringAnswersTheRawEnvelope() throws Exception {
		for (AuthentificationClient client : clients()) {
			String raw = client.authenticateString("张三", "app-1");
			// authenticateString returns the envelope Base64-encoded; decoding it and reading it
			// as UTF-8 gives the text the TrustServiceMessage constructor parses, here an unsigned
			// envelope of type 0.
			TrustServiceMessage tsm = new TrustServiceMessage(new String(Base64.decode(raw), "UTF-8"));
			assertEquals(0, tsm.getType());
			AuthentificationResult r = result(tsm);
			assertEquals(0, r.getStatus());
			assertEquals(Arrays.asList("app-1"), objects(r));
		}
	}
}
