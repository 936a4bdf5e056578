/*
 * Starts the trust-service stand-ins on one HTTP server at 127.0.0.1:<port> (0: a free port):
 *   /auth, /endpoint/api/check              authorization server        (AuthorizationServer)
 *   /identity/{GeneratorChallenge,VerifyIdentityTicket,CertVerify}  identity server, HTTP-POST form (IdentityServer)
 *   /identity-ws/8000                       identity server, WebService form; the clients pick that form for
 *                                           addresses that end with "8000"
 *   /tsa                                    time-stamp authority         (TimestampAuthority)
 *   /rms                                    resource registry            (ResourceRegistry)
 * Usage: java -cp … stubs.trust.TrustServers <port> [subjectId=objectId …]   (each pair is granted by /auth)
 */
package stubs.trust;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

public class TrustServers {

	private final HttpServer server;
	private final AuthorizationServer authorization = new AuthorizationServer();
	private final IdentityServer identity = new IdentityServer();
	private final TimestampAuthority timestamp = new TimestampAuthority();
	private final ResourceRegistry registry = new ResourceRegistry();

	private TrustServers(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/auth", authorization);
		server.createContext("/endpoint/api/check", authorization);
		server.createContext("/identity/", identity::handlePost);
		server.createContext("/identity-ws/8000", identity::handleWebService);
		server.createContext("/tsa", timestamp);
		server.createContext("/rms", registry);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "trust-stand-in");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	/** starts the stand-ins at 127.0.0.1:port (0: a free port) */
	public static TrustServers start(int port) throws IOException {
		return new TrustServers(port);
	}

	public void stop() {
		server.stop(0);
	}

	/** http://127.0.0.1:port + path */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public AuthorizationServer getAuthorization() {
		return authorization;
	}

	public IdentityServer getIdentity() {
		return identity;
	}

	public TimestampAuthority getTimestamp() {
		return timestamp;
	}

	public ResourceRegistry getRegistry() {
		return registry;
	}

	public static void main(String[] args) throws IOException {
		TrustServers s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		for (int i = 1; i < args.length; i++) {
			String[] grant = args[i].split("=", 2);
			s.getAuthorization().grant(grant[0], grant[1]);
		}
		System.out.println("authorization      " + s.url("/auth"));
		System.out.println("identity (POST)    " + s.url("/identity"));
		System.out.println("identity (WS)      " + s.url("/identity-ws/8000"));
		System.out.println("time-stamp         " + s.url("/tsa"));
		System.out.println("resource registry  " + s.url("/rms"));
	}
}
