/*
 * Stand-in support for the trust-service servers: reading the HTTP request, the XML documents and the envelope
 * (TrustServiceMessage: <envelope version="1.0"><type/><signAlgOid/><encAlgOid/><symKey/><signature/><signatureContent/>)
 * they exchange with the clients of 002_brineza, and writing the answers.
 */
package stubs.trust;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;

final class Wire {

	private Wire() {
	}

	static byte[] body(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			return in.readAllBytes();
		}
	}

	/** fields of a application/x-www-form-urlencoded body */
	static Map<String, String> form(byte[] body) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : new String(body, StandardCharsets.US_ASCII).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	/** fields of the query string */
	static Map<String, String> query(HttpExchange ex) {
		String q = ex.getRequestURI().getRawQuery();
		return q == null ? new HashMap<>() : form(q.getBytes(StandardCharsets.US_ASCII));
	}

	static void send(HttpExchange ex, int status, String contentType, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	static void sendXml(HttpExchange ex, String xml) throws IOException {
		send(ex, 200, "text/xml;charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	static Document parse(byte[] xml) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			f.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (Exception e) {
			throw new IllegalArgumentException("not an XML document: " + e.getMessage(), e);
		}
	}

	/** text of the first element of that local name, or null */
	static String text(Document doc, String localName) {
		NodeList nodes = doc.getElementsByTagNameNS("*", localName);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	static String text(Element e, String localName) {
		NodeList nodes = e.getElementsByTagNameNS("*", localName);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	static String escape(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String b64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	static byte[] unb64(String text) {
		return Base64.getMimeDecoder().decode(text == null ? "" : text);
	}

	static String utf8(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}

	/** An envelope read from a request: its protection type, its signature and its inner signatureContent document. */
	static final class Envelope {
		final int type;
		final byte[] signature;
		final byte[] content;
		final Document inner;

		Envelope(int type, byte[] signature, byte[] content) {
			this.type = type;
			this.signature = signature;
			this.content = content;
			this.inner = parse(content);
		}

		/** the envelope in form field "request" */
		static Envelope fromForm(byte[] body) {
			String xml = form(body).get("request");
			if (xml == null) {
				throw new IllegalArgumentException("no form field request");
			}
			Document env = parse(xml.getBytes(StandardCharsets.UTF_8));
			String type = text(env, "type");
			if (type != null && !"0".equals(type) && !"1".equals(type)) {
				throw new IllegalArgumentException("unsupported protection type " + type);
			}
			return new Envelope("1".equals(type) ? 1 : 0, unb64(text(env, "signature")), unb64(text(env, "signatureContent")));
		}

		/** type 1 and its signature made by the holder of cert (null: unknown signer) */
		boolean signedBy(byte[] cert) {
			return type == 1 && cert != null && ServerKey.verifyPkcs7(content, signature, cert);
		}

		/** nonce of the inner document, as sent (base64 text) */
		String nonce() {
			String n = text(inner, "nonce");
			return n == null ? "" : n;
		}
	}

	/** An envelope around inner; type 1 signs inner with key (detached PKCS#7). */
	static String envelope(String inner, int type, ServerKey key) {
		byte[] content = inner.getBytes(StandardCharsets.UTF_8);
		boolean signed = type == 1;
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><envelope version=\"1.0\"><type>" + (signed ? 1 : 0)
				+ "</type><signAlgOid>" + (signed ? ServerKey.DEVICE_SIGN_ALG.getAlgorithm().getId() : "") + "</signAlgOid><encAlgOid></encAlgOid>"
				+ "<symKey></symKey><signature>" + (signed ? b64(key.signPkcs7(content)) : "") + "</signature>"
				+ "<signatureContent>" + b64(content) + "</signatureContent></envelope>";
	}

	/** inner document holding a result */
	static String resultContent(String nonce, int status, String failReason, String more) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><signatureContent><nonce>" + escape(nonce) + "</nonce><content><result>"
				+ "<status>" + status + "</status><failReason>" + escape(failReason) + "</failReason>" + more
				+ "</result></content></signatureContent>";
	}
}
