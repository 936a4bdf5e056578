/*
 * Stand-in for the identity server (身份认证服务) that IdentityServiceClientImpl (httpclient3 and httpclient4) asks
 * for challenges and to check identity tickets and certificates, in both of its forms:
 * - HTTP-POST (handlePost, under a base address): {base}/GeneratorChallenge, {base}/VerifyIdentityTicket, {base}/CertVerify;
 * - WebService (handleWebService, SOAP 1.2, namespace urn:verifyService), answered with the ns1: tags the client looks for.
 * It holds the challenges it issued and the tickets made for them (makeTicket, standing in for the user's sign-in);
 * a ticket passes once, for its own challenge. Results are signed with its own key (raw SM3withSM2), its certificate
 * sent in asinfo / verifiercert.
 */
package stubs.trust;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.cert.X509CertificateHolder;
import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpExchange;

public class IdentityServer {

	private final ServerKey key = new ServerKey("identity stand-in");
	private final SecureRandom random = new SecureRandom();
	private final Set<String> challenges = ConcurrentHashMap.newKeySet();
	/** ticket -> {challenge, rmsid, name} */
	private final Map<String, String[]> tickets = new ConcurrentHashMap<>();

	public byte[] getCertificate() {
		return key.getCertificate();
	}

	/** a ticket for the user rmsid/name signing in on an issued challenge */
	public String makeTicket(String challenge, String rmsid, String name) {
		if (!challenges.contains(challenge)) {
			throw new IllegalArgumentException("challenge not issued: " + challenge);
		}
		String ticket = Wire.b64(randomBytes(32));
		tickets.put(ticket, new String[] { challenge, rmsid, name });
		return ticket;
	}

	private byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	private String issueChallenge() {
		String c = HexFormat.of().formatHex(randomBytes(16));
		challenges.add(c);
		return c;
	}

	private static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	/** the verifyidentityticketresult document for this challenge and ticket */
	private String verifyTicket(String challenge, String ticket, String appServerId) {
		String[] t = ticket == null ? null : tickets.get(ticket);
		String error = null;
		if (challenge == null || !challenges.contains(challenge)) {
			error = "challenge not issued or already used";
		} else if (t == null || !t[0].equals(challenge)) {
			error = "identity ticket not made for this challenge";
		} else {
			challenges.remove(challenge);
			tickets.remove(ticket);
		}
		String cert = Wire.b64(key.getCertificate());
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><verifyidentityticketresult version=\"1\"><result>"
				+ (error == null ? 0 : 1) + "</result><challenge>" + Wire.escape(challenge) + "</challenge><error>"
				+ Wire.escape(error) + "</error><time>" + now() + "</time>"
				+ (error == null ? "<userinfo><guid>" + Wire.escape(t[1]) + "</guid><rmsid>" + Wire.escape(t[1])
						+ "</rmsid><name>" + Wire.escape(t[2]) + "</name><cert></cert><address></address><appaccount>"
						+ Wire.escape(appServerId) + "</appaccount><certinfo></certinfo></userinfo>" : "")
				+ "<signature oid=\"" + ServerKey.SIGN_ALG_OID + "\" desc=\"SM3withSM2\"/><asinfo><name>identity stand-in</name>"
				+ "<cert>" + cert + "</cert><address></address><certinfo></certinfo></asinfo></verifyidentityticketresult>";
	}

	/** the resultinfo document of a certificate check */
	private String verifyCert(byte[] der, String requestTime) {
		String result;
		String desc;
		try {
			X509CertificateHolder c = new X509CertificateHolder(der);
			if (c.isValidOn(new Date())) {
				result = "0";
				desc = "certificate valid: " + c.getSubject();
			} else {
				result = "1";
				desc = "certificate out of its validity period: " + c.getSubject();
			}
		} catch (Exception e) {
			result = "1";
			desc = "certificate invalid: " + e.getMessage();
		}
		String own = Wire.b64(key.getCertificate());
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><resultinfo version=\"1\"><result>" + result + "</result><resultdesc>"
				+ Wire.escape(desc) + "</resultdesc><requesttime>" + Wire.escape(requestTime) + "</requesttime><verifytime>"
				+ now() + "</verifytime><requestercert>" + Wire.b64(der) + "</requestercert><verifiercert>" + own
				+ "</verifiercert><verifiercertchain><cert>" + own + "</cert></verifiercertchain><sigoid>"
				+ ServerKey.SIGN_ALG_OID + "</sigoid></resultinfo>";
	}

	/** HTTP-POST form: paths end with GeneratorChallenge, VerifyIdentityTicket or CertVerify */
	public void handlePost(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = Wire.body(ex);
		try {
			if (path.endsWith("/GeneratorChallenge")) {
				Wire.send(ex, 200, "text/plain;charset=UTF-8", issueChallenge().getBytes(StandardCharsets.UTF_8));
			} else if (path.endsWith("/VerifyIdentityTicket")) {
				Document req = Wire.parse(body);
				String x = verifyTicket(Wire.text(req, "challenge"), Wire.text(req, "identityticket"), Wire.text(req, "appserverid"));
				byte[] xb = x.getBytes(StandardCharsets.UTF_8);
				Wire.sendXml(ex, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><verifyidentityticketresp version=\"1\"><result>"
						+ Wire.b64(xb) + "</result><signature>" + Wire.b64(key.sign(xb)) + "</signature><error></error></verifyidentityticketresp>");
			} else if (path.endsWith("/CertVerify")) {
				Document req = Wire.parse(body);
				byte[] z = verifyCert(Wire.unb64(Wire.text(req, "requestercert")), Wire.text(req, "requesttime"))
						.getBytes(StandardCharsets.UTF_8);
				String y = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><certverifyresult version=\"1\"><resultinfo>" + Wire.b64(z)
						+ "</resultinfo><signdata>" + Wire.b64(key.sign(z)) + "</signdata></certverifyresult>";
				Wire.sendXml(ex, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><certverifyresp><certverifyresult>"
						+ Wire.b64(y.getBytes(StandardCharsets.UTF_8)) + "</certverifyresult></certverifyresp>");
			} else {
				Wire.send(ex, 404, "text/plain", new byte[0]);
			}
		} catch (IllegalArgumentException e) {
			Wire.send(ex, 400, "text/plain;charset=UTF-8", e.getMessage().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** WebService form: SOAP 1.2 GeneratorChallenge / VerifyIdentityTicket */
	public void handleWebService(HttpExchange ex) throws IOException {
		String answer;
		try {
			Document req = Wire.parse(Wire.body(ex));
			if (req.getElementsByTagNameNS("*", "GeneratorChallenge").getLength() > 0) {
				answer = "<ns1:GeneratorChallengeResponse><ns1:return>" + issueChallenge() + "</ns1:return></ns1:GeneratorChallengeResponse>";
			} else if (req.getElementsByTagNameNS("*", "VerifyIdentityTicket").getLength() > 0) {
				byte[] xb = verifyTicket(Wire.text(req, "challenge"), Wire.text(req, "identityTicket"), Wire.text(req, "appServerID"))
						.getBytes(StandardCharsets.UTF_8);
				answer = "<ns1:VerifyIdentityTicketResponse><ns1:result>" + Wire.b64(xb) + "</ns1:result><ns1:signature>"
						+ Wire.b64(key.sign(xb)) + "</ns1:signature><ns1:error></ns1:error></ns1:VerifyIdentityTicketResponse>";
			} else {
				throw new IllegalArgumentException("unknown operation");
			}
		} catch (IllegalArgumentException e) {
			answer = "<env:Fault><env:Code><env:Value>env:Sender</env:Value></env:Code><env:Reason><env:Text xml:lang=\"en\">"
					+ Wire.escape(e.getMessage()) + "</env:Text></env:Reason></env:Fault>";
		}
		Wire.send(ex, 200, "application/soap+xml;charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:ns1=\"urn:verifyService\"><env:Body>"
				+ answer + "</env:Body></env:Envelope>").getBytes(StandardCharsets.UTF_8));
	}
}
