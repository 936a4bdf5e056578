/*
 * Runs the httpclient3 and httpclient4 versions of IdentityServiceClientImpl against the identity
 * server that the StandIns class rule provides, over the HTTP-POST path "/identity" and the
 * WebService path "/identity-ws/8000". The Identity interface puts both client types behind one
 * set of methods; each method builds a new client for its URL, so no client state carries from one
 * call to the next. Tickets come from makeTicket on the server side for a given challenge. The
 * tests cover single use of a ticket, binding to the challenge, refusal of an empty ticket, signed
 * results, and the fields verifyCert sends.
 */
package com.brineza.middleware.toolkit.trustService.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brineza.middleware.toolkit.trustService.StandIns;
import com.brineza.middleware.toolkit.trustService.identity.support.vo.VerifyIdentityCertResult;
import com.brineza.middleware.toolkit.trustService.identity.support.vo.VerifyIdentityTicketResult;
import com.brineza.middleware.toolkit.trustService.identity.support.vo.VerifyMiddleResult;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * 身份认证：httpclient3与httpclient4两种实现，HTTP-POST与WebService两种协议，对身份认证服务替身
 */
public class IdentityServiceClientImplTest {

	/**
	 * A class rule, so the servers start once and every test in the class shares them.
	 */
	@ClassRule
	public static StandIns servers = new StandIns();

	/** the two facades behind one face; each call wires a facade anew */
	interface Identity {
		String generatorChallenge();

		VerifyMiddleResult verifyIdentityTicket(String challenge, String ticket, boolean isVerifySignature);

		VerifyIdentityCertResult verifyCert(byte[] cert, boolean isVerifySignature);
	}

	/**
	 * Wraps the httpclient3 client; verifyIdentityTicket always passes "app-1" as its fourth
	 * argument.
	 */
	static Identity httpclient3(final String url) {
		return new Identity() {
			public String generatorChallenge() {
				return new com.brineza.middleware.toolkit.trustService.identity.impl.IdentityServiceClientImpl(url).generatorChallenge();
			}

			public VerifyMiddleResult verifyIdentityTicket(String challenge, String ticket, boolean sign) {
				return new com.brineza.middleware.toolkit.trustService.identity.impl.IdentityServiceClientImpl(url)
						.verifyIdentityTicket(challenge, ticket, "app-1", sign);
			}

			public VerifyIdentityCertResult verifyCert(byte[] cert, boolean sign) {
				return new com.brineza.middleware.toolkit.trustService.identity.impl.IdentityServiceClientImpl(url).verifyCert(cert, sign);
			}
		};
	}

	/**
	 * The same wrapper for the httpclient4 client, with the same fixed "app-1".
	 */
	static Identity httpclient4(final String url) {
		return new Identity() {
			public String generatorChallenge() {
				return new com.brineza.middleware.toolkit.trustService.identity.httpclient4.impl.IdentityServiceClientImpl(url).generatorChallenge();
			}

			public VerifyMiddleResult verifyIdentityTicket(String challenge, String ticket, boolean sign) {
				return new com.brineza.middleware.toolkit.trustService.identity.httpclient4.impl.IdentityServiceClientImpl(url)
						.verifyIdentityTicket(challenge, ticket, "app-1", sign);
			}

			public VerifyIdentityCertResult verifyCert(byte[] cert, boolean sign) {
				return new com.brineza.middleware.toolkit.trustService.identity.httpclient4.impl.IdentityServiceClientImpl(url).verifyCert(cert, sign);
			}
		};
	}

	/**
	 * Only the HTTP-POST path; verifyCert is tested only over this protocol.
	 */
	static List<Identity> httpPost() {
		return Arrays.asList(httpclient3(servers.url("/identity")), httpclient4(servers.url("/identity")));
	}

	/**
	 * All four pairings of client version and protocol, POST first and WebService second.
	 */
	static List<Identity> all() {
		String ws = servers.url("/identity-ws/8000");
		return Arrays.asList(httpclient3(servers.url("/identity")), httpclient4(servers.url("/identity")),
				httpclient3(ws), httpclient4(ws));
	}

	@Test
	public void ticketMadeForAnIssuedChallengePassesOnce() {
		for (Identity identity : all()) {
			String challenge = identity.generatorChallenge();
			String ticket = servers.servers().getIdentity().makeTicket(challenge, "rms-001", "张三");

			VerifyMiddleResult passed = identity.verifyIdentityTicket(challenge, ticket, false);
			// verifyStatus 0 means the call itself succeeded; the server's verdict is the result
			// inside, parsed into VerifyIdentityTicketResult.
			assertEquals(0, passed.getVerifyStatus());
			VerifyIdentityTicketResult user = new VerifyIdentityTicketResult(passed.getResult());
			assertEquals(0, user.getResult());
			assertEquals(challenge, user.getChallenge());
			assertEquals("rms-001", user.getUserinfo().getRmsid());
			assertEquals("张三", user.getUserinfo().getName());

			VerifyIdentityTicketResult replayed = new VerifyIdentityTicketResult(
					identity.verifyIdentityTicket(challenge, ticket, false).getResult());
			// The same ticket sent a second time gets result 1, so the server accepts a ticket
			// only once.
			assertEquals(1, replayed.getResult());
		}
	}

	@Test
	public void eachFacadeKeepsItsOwnServer() {
		String url = servers.url("/identity"), elsewhere = "http://127.0.0.1:1/identity";
		IdentityServiceClient client3 = new com.brineza.middleware.toolkit.trustService.identity.impl.IdentityServiceClientImpl(url);
		// A second client aimed at port 1 is built after the first, and the first must still reach
		// its own server, so the URL is kept per instance.
		new com.brineza.middleware.toolkit.trustService.identity.impl.IdentityServiceClientImpl(elsewhere);
		assertTrue(client3.generatorChallenge().length() > 0);
		com.brineza.middleware.toolkit.trustService.identity.httpclient4.IdentityServiceClient client4 =
				new com.brineza.middleware.toolkit.trustService.identity.httpclient4.impl.IdentityServiceClientImpl(url);
		new com.brineza.middleware.toolkit.trustService.identity.httpclient4.impl.IdentityServiceClientImpl(elsewhere);
		assertTrue(client4.generatorChallenge().length() > 0);
	}

	@Test
	public void ticketOfAnotherChallengeFails() {
		for (Identity identity : all()) {
			String ticket = servers.servers().getIdentity().makeTicket(identity.generatorChallenge(), "rms-001", "张三");
			VerifyIdentityTicketResult r = new VerifyIdentityTicketResult(
					identity.verifyIdentityTicket(identity.generatorChallenge(), ticket, false).getResult());
			assertEquals(1, r.getResult());
			assertTrue(r.getError(), r.getError().contains("not made for this challenge"));
		}
	}

	@Test
	public void emptyTicketIsRefusedWithoutAsking() {
		for (Identity identity : all()) {
			VerifyMiddleResult r = identity.verifyIdentityTicket(identity.generatorChallenge(), "", false);
			// An empty ticket gives verifyStatus -1 on the client, with no server verdict at all.
			assertEquals(-1, r.getVerifyStatus());
		}
	}

	@Test
	public void signaturesOfTheResultsAreChecked() {
		for (Identity identity : all()) {
			String challenge = identity.generatorChallenge();
			VerifyMiddleResult r = identity.verifyIdentityTicket(challenge,
					servers.servers().getIdentity().makeTicket(challenge, "rms-001", "张三"), true);
			// With signature checking on, verifySignStatus 0 shows that the result's signature
			// verified.
			assertEquals(r.getError(), 0, r.getVerifyStatus());
			assertEquals(0, r.getVerifySignStatus());
			assertEquals("rms-001", new VerifyIdentityTicketResult(r.getResult()).getUserinfo().getRmsid());
		}
		for (Identity identity : httpPost()) {
			// The authorization server's certificate is sent for checking, only over HTTP-POST.
			VerifyIdentityCertResult r = identity.verifyCert(servers.servers().getAuthorization().getCertificate(), true);
			assertEquals(r.getError(), 0, r.getVerifySignStatus());
			assertEquals("0", r.getResultVo().getResult());
		}
	}

	@Test
	public void verifyCertSendsTheCertificateAndA24HourRequestTime() {
		byte[] cert = servers.servers().getAuthorization().getCertificate();
		for (Identity identity : httpPost()) {
			// The hour is taken before and after the call, so the check holds even when the hour
			// changes during the request.
			String before = new SimpleDateFormat("yyyyMMddHH").format(new Date());
			VerifyIdentityCertResult r = identity.verifyCert(cert, false);
			String after = new SimpleDateFormat("yyyyMMddHH").format(new Date());
			assertEquals("0", r.getResultVo().getResult());
			assertTrue(Arrays.equals(cert, r.getResultVo().getRequestercert()));
			String time = r.getResultVo().getRequesttime();
			// The request time sent must start with the yyyyMMddHH of the hour in which the call
			// was made.
			assertTrue(time, time.startsWith(before) || time.startsWith(after));
			// With signature checking off, verifySignStatus is -2.
			assertEquals(-2, r.getVerifySignStatus());
		}
	}
}
