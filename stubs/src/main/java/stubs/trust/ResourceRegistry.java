/*
 * Stand-in for the resource registry (资源管理系统 RMS, 资源注册) that AbstractResourceRegisterTemplate (httpclient3
 * and httpclient4) registers resources with. It takes the form field "request" (an envelope whose signatureContent
 * holds <content><resources><operation/><resource no="…" …/>…</resources>), keeps each resource by its no (push) or
 * drops it (push_cancel), and answers a plain-XML envelope whose result has status 0, or 1 with the failReason.
 * A signed (type 1) request gets a type-1 answer signed with its own key.
 */
package stubs.trust;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class ResourceRegistry implements HttpHandler {

	private final ServerKey key = new ServerKey("resource registry stand-in");
	/** no -> resource element as sent */
	private final Map<String, String> resources = new ConcurrentHashMap<>();

	public byte[] getCertificate() {
		return key.getCertificate();
	}

	/** the resource registered under no, as XML, or null */
	public String getResource(String no) {
		return resources.get(no);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Wire.Envelope req;
		try {
			req = Wire.Envelope.fromForm(Wire.body(ex));
		} catch (IllegalArgumentException e) {
			Wire.send(ex, 400, "text/plain;charset=UTF-8", e.getMessage().getBytes(StandardCharsets.UTF_8));
			return;
		}
		String fail = register(req);
		Wire.sendXml(ex, Wire.envelope(Wire.resultContent(req.nonce(), fail == null ? 0 : 1, fail, ""), req.type, key));
	}

	/** null when done, else why not */
	private String register(Wire.Envelope req) {
		NodeList list = req.inner.getElementsByTagNameNS("*", "resources");
		if (list.getLength() == 0) {
			return "no resources in the request";
		}
		Element all = (Element) list.item(0);
		String op = Wire.text(all, "requesttype");
		boolean cancel = "push_cancel".equalsIgnoreCase(op);
		if (op != null && !op.isEmpty() && !cancel && !"push".equalsIgnoreCase(op)) {
			return "unsupported requesttype " + op;
		}
		NodeList rs = all.getElementsByTagNameNS("*", "resource");
		if (rs.getLength() == 0) {
			return "no resource in the request";
		}
		Map<String, String> got = new LinkedHashMap<>();
		for (int i = 0; i < rs.getLength(); i++) {
			Element r = (Element) rs.item(i);
			String no = r.getAttribute("no");
			if (no.isEmpty()) {
				return "resource " + (i + 1) + " has no no";
			}
			got.put(no, xml(r));
		}
		if (cancel) {
			resources.keySet().removeAll(got.keySet());
		} else {
			resources.putAll(got);
		}
		return null;
	}

	private static String xml(Element e) {
		try {
			StringWriter w = new StringWriter();
			javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource(e), new StreamResult(w));
			return w.toString();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}
}
