/*
 * Checks CryptoUtil's random numbers from software and from the device, its SM3 digest, its
 * signing and its P10 requests, and PKIUtilities' signature check. Signatures made on the device
 * are checked independently with Bouncy Castle's SM3withSM2 through sm2Verifies. One test
 * initializes CryptoUtil again with a wrong PIN and restores the right PIN in finally, because
 * that initialization stays in effect for later tests. Another opens the device directly through
 * InterProvider and closes it before CryptoUtil is initialized again.
 */
package com.brineza.middleware.toolkit.trustService.commons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brineza.bouncycastle.crypto.digests.SM3Digest;
import com.brineza.bouncycastle.pkcs.PKCS10CertificationRequest;
import com.brineza.bouncycastle.util.encoders.Base64;
import com.brineza.jseapi.base.data.key.SymKey;
import com.brineza.jseapi.device.BaseInterface;
import com.brineza.jseapi.device.InterProvider;
import com.brineza.middleware.toolkit.cryptography.cipher.signer.SimpleSigner;
import com.brineza.middleware.toolkit.trustService.commons.data.TrustServiceMessage;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.security.cryptography.provider.wjb.WjbDevice;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

import stubs.trust.ServerKey;

/**
 * 密码工具：随机数，以及设备（替身）上的摘要、签名、P10、验签
 */
public class CryptoUtilTest {

	/**
	 * Encoded with the platform default charset; every use encodes it the same way.
	 */
	static final byte[] DATA = "信任服务 data".getBytes();

	/**
	 * Parses a DER SubjectPublicKeyInfo with Bouncy Castle's EC KeyFactory and checks an
	 * SM3withSM2 signature over the data. A wrong signature gives false rather than an exception.
	 */
	static boolean sm2Verifies(byte[] spki, byte[] data, byte[] sig) throws Exception {
		BouncyCastleProvider bc = new BouncyCastleProvider();
		PublicKey pk = KeyFactory.getInstance("EC", bc).generatePublic(new X509EncodedKeySpec(spki));
		Signature s = Signature.getInstance("SM3withSM2", bc);
		s.initVerify(pk);
		s.update(data);
		return s.verify(sig);
	}

	static String between(String text, String tag) {
		// Non-greedy and DOTALL, so it takes the first element with this tag even when its content
		// spans lines; when no element is found, the assertion message shows the whole text.
		Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}

	@Test
	public void softwareRandom() {
		// Both software randoms are 64 bytes; generateRandom returns them in Base64.
		assertEquals(64, CryptoUtil.generateRandomBytes().length);
		assertEquals(64, Base64.decode(CryptoUtil.generateRandom()).length);
		// Two calls must give different bytes, so the output is not a constant.
		assertTrue(!Arrays.equals(CryptoUtil.generateRandomBytes(), CryptoUtil.generateRandomBytes()));
	}

	@Test
	public void digestRandomAndAlgorithmOfTheDevice() {
		// The reference SM3 digest is computed with Bouncy Castle, independently of the device.
		SM3Digest sm3 = new SM3Digest();
		sm3.update(DATA, 0, DATA.length);
		byte[] expected = new byte[32];
		sm3.doFinal(expected, 0);
		assertArrayEquals(expected, CryptoUtil.digest(DATA));
		assertEquals(16, CryptoUtil.generateRandomBytesFromDevice(16).length);
		assertTrue(!Arrays.equals(CryptoUtil.generateRandomBytesFromDevice(16), CryptoUtil.generateRandomBytesFromDevice(16)));
		assertEquals("1.2.156.197.1.1000.11", CryptoUtil.getSignAlgOid());
		// Empty input is refused with a TrustServiceException saying "参数为空，请检查" (parameter empty,
		// please check) instead of returning a digest.
		try {
			CryptoUtil.digest(new byte[0]);
			fail();
		} catch (TrustServiceException e) {
			assertEquals("参数为空，请检查", e.getMessage());
		}
	}

	/** the P10 (signed by SimpleSigner) and sign() use the device's sign key; the xml form is signed by the WJB device */
	@Test
	public void p10InEachFormatAndSignatureOfTheDeviceKey() throws Exception {
		PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(
				CryptoUtil.genP10("CN=应用一,O=brineza,C=CN", CryptoUtil.P10Format.der, CryptoUtil.CertUsage.sign));
		assertEquals("CN=应用一,O=brineza,C=CN", p10.getSubject().toString());
		assertEquals("1.2.156.197.1.1000.11", p10.getSignatureAlgorithm().getAlgorithm().getId());
		byte[] spki = p10.getSubjectPublicKeyInfo().getEncoded();
		// The P10's signature over its DER CertificationRequestInfo verifies with the key inside
		// the P10, and so does sign(), so both use the same device key.
		assertTrue(sm2Verifies(spki, p10.toASN1Structure().getCertificationRequestInfo().getEncoded(), p10.getSignature()));
		assertTrue(sm2Verifies(spki, DATA, CryptoUtil.sign(DATA)));

		String pem = new String(CryptoUtil.genP10("CN=pem", CryptoUtil.P10Format.pem, CryptoUtil.CertUsage.sign));
		assertTrue(pem, pem.startsWith("-----BEGIN CERTIFICATE REQUEST-----"));
		// The Base64 body is decoded once the armor lines matched by "-----[^-]+-----" are
		// removed.
		assertEquals("CN=pem", new PKCS10CertificationRequest(Base64.decode(pem.replaceAll("-----[^-]+-----", ""))).getSubject().toString());

		// The xml form is requested for the enc usage; its P10 sits in the sign_cert_req_p10
		// element.
		String xml = new String(CryptoUtil.genP10("CN=xml", CryptoUtil.P10Format.xml, CryptoUtil.CertUsage.enc), "UTF-8");
		assertEquals("CN=xml", new PKCS10CertificationRequest(Base64.decode(between(xml, "sign_cert_req_p10"))).getSubject().toString());
		// The signed text runs from "<head>" through the end of "</blocks>"; the tag length is
		// added so the closing tag is included.
		String signed = xml.substring(xml.indexOf("<head>"), xml.indexOf("</blocks>") + "</blocks>".length());
		// Opens the WjbEcc device with "3&11111111" (device 3 and the same PIN CryptoUtil is
		// normally initialized with) to export the enc-usage public key.
		byte[] wjbKey = new WjbDevice("WjbEcc", "3&11111111").exportPublicKey(CryptoUtil.CertUsage.enc.getCode()).getEncoded();
		// The Base64 signvalue must verify over that span's UTF-8 bytes.
		assertTrue(sm2Verifies(wjbKey, signed.getBytes("UTF-8"), Base64.decode(between(xml, "signvalue"))));
	}

	@Test
	public void pkiUtilitiesVerifiesWithADerOrBase64Certificate() throws Exception {
		ServerKey peer = new ServerKey("peer");
		byte[] sig = peer.sign(DATA);
		// The certificate is accepted both as DER and as Base64 text.
		assertTrue(PKIUtilities.verifySign(peer.getCertificate(), DATA, sig));
		assertTrue(PKIUtilities.verifySign(Base64.encode(peer.getCertificate()), DATA, sig));
		try {
			// A signature that does not match throws a TrustServiceException starting with "验签失败"
			// (signature check failed) instead of returning false.
			PKIUtilities.verifySign(peer.getCertificate(), "other".getBytes(), sig);
			fail();
		} catch (TrustServiceException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("验签失败"));
		}
	}

	/** PKIUtilities, SimpleSigner and an encrypted TrustServiceMessage log in with the PIN given to init */
	@Test
	public void theDeviceIsOpenedWithThePinGivenToInit() throws Exception {
		ServerKey peer = new ServerKey("peer");
		byte[] sig = peer.sign(DATA);
		BaseInterface inter = InterProvider.createInstanse();
		inter.initialize();
		inter.openDevice(3);
		inter.loginDevice("11111111".getBytes());
		// The message is built while the right PIN is in effect: a type-2 message carrying the
		// symmetric key and content encrypted under it.
		SymKey key = new SymKey(inter.genKey().getData());
		TrustServiceMessage tsm = new TrustServiceMessage();
		tsm.setType(2);
		tsm.setSymmetricKey(key.getData());
		tsm.setSignatureContent(inter.symEncrypt(key, DATA));
		byte[] xml = tsm.toBytes("UTF-8");
		inter.closeDevice();
		inter.finaliz();
		// Parsing the xml decrypts the content, which shows that the parser needs the device.
		assertArrayEquals(DATA, new TrustServiceMessage(xml).getSignatureContent());

		// With a wrong PIN, each of the three parts must fail to use the device: PKIUtilities and
		// TrustServiceMessage throw TrustServiceException, SimpleSigner throws
		// IllegalStateException.
		CryptoUtil.init("WjbEcc", 3, "22222222");
		try {
			try {
				PKIUtilities.verifySign(peer.getCertificate(), DATA, sig);
				fail("logged in with another PIN");
			} catch (TrustServiceException expected) {
			}
			try {
				new SimpleSigner().setData(DATA).getSignature();
				fail("logged in with another PIN");
			} catch (IllegalStateException expected) {
			}
			try {
				new TrustServiceMessage(xml);
				fail("logged in with another PIN");
			} catch (TrustServiceException expected) {
			}
		} finally {
			// Restores the right PIN even if an assertion fails, so later tests find CryptoUtil
			// usable.
			CryptoUtil.init("WjbEcc", 3, "11111111");
		}
	}

	@Test
	public void pkiUtilitiesMainReportsTheMissingCertificate() {
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.err is swapped for an auto-flushing stream into a buffer and restored in finally,
		// so all output of main is captured.
		System.setErr(new PrintStream(printed, true));
		try {
			PKIUtilities.main(new String[0]);
		} finally {
			System.setErr(err);
		}
		// Run with no arguments, main prints the exception with the "验签失败" (signature check
		// failed) message rather than throwing it.
		assertTrue(printed.toString(), printed.toString().startsWith(TrustServiceException.class.getName() + ": 验签失败"));
	}
}
