/*
 * Stand-in for the authorization server (授权服务, e.g. http://auth-server:9011/endpoint/api/check/201903) that
 * AuthentificationClientImpl (httpclient3 and httpclient4) asks whether a subject may access an object.
 * It holds policies per subject and object and answers each check from them: the policies of the subject for that
 * object, or all of the subject's policies for object "all". The answer is the base64 of a type-0 envelope, or of a
 * type-1 envelope signed with its own key when the request came signed. A signed request is checked with the
 * certificate of its application (pepId, registerApplication) and refused (status 1) when that fails.
 */
package stubs.trust;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class AuthorizationServer implements HttpHandler {

	/** objectId asking for every object of the subject */
	public static final String ALL = "all";

	private final ServerKey key = new ServerKey("authorization stand-in");
	private final List<String[]> policies = new CopyOnWriteArrayList<>();
	/** pepId -> certificate of the application's signing key */
	private final Map<String, byte[]> applications = new ConcurrentHashMap<>();

	/** grants subjectId access to objectId */
	public void grant(String subjectId, String objectId) {
		policies.add(new String[] { subjectId, objectId, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) });
	}

	/** the application pepId signs its requests with the key of cert (DER) */
	public void registerApplication(String pepId, byte[] cert) {
		applications.put(pepId, cert);
	}

	public byte[] getCertificate() {
		return key.getCertificate();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			Wire.Envelope req = Wire.Envelope.fromForm(Wire.body(ex));
			String subject = Wire.text(req.inner, "subjectId");
			String object = Wire.text(req.inner, "objectId");
			String pep = Wire.text(req.inner, "pepId");
			StringBuilder found = new StringBuilder();
			int n = 0;
			for (String[] p : new ArrayList<>(policies)) {
				if (p[0].equals(subject) && (ALL.equals(object) || p[1].equals(object))) {
					found.append("<policy><status>0</status><pmsId>stubs</pmsId><subjectId>")
							.append(Wire.escape(p[0])).append("</subjectId><objectId>").append(Wire.escape(p[1]))
							.append("</objectId><authTime>").append(p[2]).append("</authTime><notBefore></notBefore>")
							.append("<notAfter></notAfter><extend></extend><authType>1</authType></policy>");
					n++;
				}
			}
			String inner = req.type == 1 && !req.signedBy(applications.get(pep))
					? Wire.resultContent(req.nonce(), 1, "signature of the request invalid or its application unknown: " + pep, "")
					: n > 0 ? Wire.resultContent(req.nonce(), 0, "", found.toString())
					: Wire.resultContent(req.nonce(), 1, "Unknown resources of pep, subject and object! pep=" + pep
							+ ", subject=" + subject + ", object=" + object, "");
			String envelope = Wire.envelope(inner, req.type, key);
			Wire.send(ex, 200, "text/plain;charset=UTF-8",
					Wire.b64(envelope.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.US_ASCII));
		} catch (IllegalArgumentException e) {
			Wire.send(ex, 400, "text/plain;charset=UTF-8", e.getMessage().getBytes(StandardCharsets.UTF_8));
		}
	}
}
