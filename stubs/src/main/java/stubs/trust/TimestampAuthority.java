/*
 * Stand-in for the time-stamp server (可信时间服务, e.g. http://tsa:9031/ts.tsp) that TimestampClientImpl
 * (httpclient3 and httpclient4) uses. One address serves both operations, told apart by Content-Type:
 * - application/timestamp-query: an RFC 3161 TimeStampReq, answered with a TimeStampResp whose token is signed with its
 *   own SM2 key and certificate (signer by issuer and serial, ESS signingCertificate), for SHA-1, SM3 and the vendor
 *   digest OID 1.2.156.197.1.1000.7;
 * - application/timestamp-verify: the custom check; the body is hash ‖ token, split by the query fields tsq_length and
 *   tsr_length. The token must be one of its own with that hash as imprint (statusCode 0), else a non-zero statusCode.
 *   The answer is <verifyresult><statusCode/><errorString/></verifyresult>, or, when the request accepts
 *   "timestamp-reply" (verifyNew), <verifyresult> with signAlgOid, signature and signatureContent, the raw signature of
 *   its own key over <signatureContent><statusCode/><errorString/></signatureContent>.
 */
package stubs.trust;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class TimestampAuthority implements HttpHandler {

	/** digest OID -> its length in bytes (0: any) */
	private static final Map<String, Integer> DIGESTS = Map.of("1.3.14.3.2.26", 20, "1.2.156.10197.1.401", 32,
			"1.2.156.197.1.1000.7", 0);

	/** TSA policy, as in the real tokens */
	private static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("1.2");

	private final ServerKey key = new ServerKey("time-stamp stand-in", true);
	private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

	public byte[] getCertificate() {
		return key.getCertificate();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		byte[] body = Wire.body(ex);
		if (type.contains("timestamp-query")) {
			Wire.send(ex, 200, "application/timestamp-reply", apply(body));
		} else if (type.contains("timestamp-verify")) {
			Map<String, String> q = Wire.query(ex);
			String[] status = verify(body, q.get("tsq_length"), q.get("tsr_length"));
			String accept = String.valueOf(ex.getRequestHeaders().getFirst("Accept"));
			if (accept.contains("timestamp-reply")) {
				byte[] w = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><signatureContent><statusCode>" + status[0]
						+ "</statusCode><errorString>" + Wire.escape(status[1]) + "</errorString></signatureContent>")
						.getBytes(StandardCharsets.UTF_8);
				Wire.sendXml(ex, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><verifyresult><signAlgOid>" + ServerKey.SIGN_ALG_OID
						+ "</signAlgOid><signature>" + Wire.b64(key.sign(w)) + "</signature><signatureContent>" + Wire.b64(w)
						+ "</signatureContent></verifyresult>");
			} else {
				Wire.sendXml(ex, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><verifyresult><statusCode>" + status[0]
						+ "</statusCode><errorString>" + Wire.escape(status[1]) + "</errorString></verifyresult>");
			}
		} else {
			Wire.send(ex, 415, "text/plain", ("unsupported Content-Type " + type).getBytes(StandardCharsets.UTF_8));
		}
	}

	private byte[] apply(byte[] body) throws IOException {
		TimeStampRequest req;
		try {
			req = new TimeStampRequest(body);
		} catch (Exception e) {
			return rejection(PKIFailureInfo.badDataFormat, "bad time-stamp request: " + e.getMessage());
		}
		Integer length = DIGESTS.get(req.getMessageImprintAlgOID().getId());
		if (length == null) {
			return rejection(PKIFailureInfo.badAlg, "unknown digest algorithm " + req.getMessageImprintAlgOID());
		}
		if (length != 0 && length != req.getMessageImprintDigest().length) {
			return rejection(PKIFailureInfo.badDataFormat, "digest length does not fit its algorithm");
		}
		try {
			TimeStampTokenGenerator gen = new TimeStampTokenGenerator(
					new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC").build("SM3withSM2", key.getPrivateKey(),
							key.getCertificateHolder()),
					new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
					POLICY);
			gen.addCertificates(new JcaCertStore(Collections.singletonList(key.getCertificateHolder())));
			gen.setTSA(new GeneralName(key.getCertificateHolder().getSubject()));
			TimeStampToken token = gen.generate(req, BigInteger.valueOf(serial.incrementAndGet()), new Date());
			return new TimeStampResp(new PKIStatusInfo(PKIStatus.granted), token.toCMSSignedData().toASN1Structure())
					.getEncoded();
		} catch (Exception e) {
			return rejection(PKIFailureInfo.systemFailure, "cannot make the token: " + e.getMessage());
		}
	}

	private static byte[] rejection(int failInfo, String text) throws IOException {
		return new TimeStampResp(new PKIStatusInfo(PKIStatus.rejection, new PKIFreeText(new DERUTF8String(text)),
				new PKIFailureInfo(failInfo)), null).getEncoded();
	}

	/** {statusCode, errorString} of a check of hash ‖ token */
	private String[] verify(byte[] body, String hashLength, String tokenLength) {
		byte[] hash;
		byte[] token;
		try {
			int h = Integer.parseInt(hashLength);
			int t = Integer.parseInt(tokenLength);
			if (h < 0 || t < 0 || h + t != body.length) {
				return new String[] { "2", "tsq_length + tsr_length is not the length of the body" };
			}
			hash = Arrays.copyOfRange(body, 0, h);
			token = Arrays.copyOfRange(body, h, h + t);
		} catch (NumberFormatException e) {
			return new String[] { "2", "tsq_length/tsr_length missing" };
		}
		TimeStampToken tst;
		try {
			tst = new TimeStampToken(new CMSSignedData(token));
			tst.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(key.getCertificateHolder()));
		} catch (Exception e) {
			return new String[] { "3", "time-stamp token invalid: " + e.getMessage() };
		}
		if (!Arrays.equals(hash, tst.getTimeStampInfo().getMessageImprintDigest())) {
			return new String[] { "1", "message imprint does not match the hash" };
		}
		return new String[] { "0", "" };
	}
}
