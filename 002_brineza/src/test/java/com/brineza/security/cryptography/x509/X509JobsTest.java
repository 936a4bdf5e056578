/*
 * Builds a small PKI per algorithm in create and then checks certificate parsing, certificate and
 * chain verification, CRLs, PKCS#10 requests, PKCS#7 signatures and enveloped data against it.
 * Index 0 of every array is the SM2 run and index 1 the RSA run: ALGS, BITS and SIGN_OIDS line up
 * by index, and signer(i, d) picks the matching signer class. Keys live in SoftDevice instances
 * whose folders come from the class-wide TemporaryFolder, so the static devices, certificates and
 * CRLs stay usable by every test. Several tests register a provider under the signature OID
 * through the static VerifierProvider.registProvider and then verify by that name.
 */
package com.brineza.security.cryptography.x509;

import com.brineza.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import com.brineza.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import com.brineza.bouncycastle.asn1.cms.RecipientInfo;
import com.brineza.bouncycastle.asn1.x500.X500Name;
import com.brineza.bouncycastle.asn1.x509.BasicConstraints;
import com.brineza.bouncycastle.asn1.x509.CRLReason;
import com.brineza.bouncycastle.asn1.x509.Extension;
import com.brineza.bouncycastle.asn1.x509.KeyUsage;
import com.brineza.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.brineza.bouncycastle.cert.X509v1CertificateBuilder;
import com.brineza.bouncycastle.cert.X509v2CRLBuilder;
import com.brineza.bouncycastle.cert.X509v3CertificateBuilder;
import com.brineza.bouncycastle.pkcs.PKCS10CertificationRequest;
import com.brineza.security.cryptography.gm.EnvelopedData;
import com.brineza.security.cryptography.provider.Device;
import com.brineza.security.cryptography.provider.Signer;
import com.brineza.security.cryptography.provider.VerifierProvider;
import com.brineza.security.cryptography.provider.soft.RsaSigner;
import com.brineza.security.cryptography.provider.soft.Sm2Signer;
import com.brineza.security.cryptography.provider.soft.SoftDevice;
import com.brineza.security.cryptography.provider.soft.SoftVerifierProvider;
import com.brineza.security.exception.BrinezaCryptographyException;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * 证书、吊销列表、证书链、P10 与 PKCS#7：SM2 与 RSA 各走一遍，密钥在软设备中生成
 */
public class X509JobsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final String[] ALGS = { "国密(金融)", "商密" };
	/**
	 * Key sizes in bits, passed after the folder in each device parameter string as "folder&bits".
	 */
	static final String[] BITS = { "256", "1024" };
	/**
	 * The expected signatureAlgorithm OIDs: SM2 with SM3, and sha1WithRSAEncryption.
	 */
	static final String[] SIGN_OIDS = { "1.2.156.10197.1.501", "1.2.840.113549.1.1.5" };
	static final byte[] MSG = "证书测试数据 x509".getBytes();
	/**
	 * Read once, so validity and CRL dates built in create and the dates checked later share one
	 * base.
	 */
	static final long NOW = System.currentTimeMillis();

	/**
	 * ca signs root, leaf and the CRL; user holds the key certified by leaf.
	 */
	static Device[] ca = new Device[2], user = new Device[2];
	static String[] caParams = new String[2];
	/** 根证书、用户证书、另一根颁发的同名证书 */
	static X509Certificate[] root = new X509Certificate[2], leaf = new X509Certificate[2], forged = new X509Certificate[2];
	/**
	 * DER bytes of each CRL, kept raw for the tests that parse them.
	 */
	static byte[][] crl = new byte[2][];

	@BeforeClass
	public static void create() throws Exception {
		for (int i = 0; i < 2; i++) {
			// Kept because provider(i) needs the CA device's parameters again.
			caParams[i] = tmp.newFolder().getPath() + "&" + BITS[i];
			ca[i] = new SoftDevice(ALGS[i], caParams[i]);
			user[i] = new SoftDevice(ALGS[i], tmp.newFolder().getPath() + "&" + BITS[i]);
			// forged is signed with this device's key. It has the same issuer name and serial as
			// leaf, but its signature must fail against root.
			Device other = new SoftDevice(ALGS[i], tmp.newFolder().getPath() + "&" + BITS[i]);
			X500Name rootDn = new X500Name("CN=Root CA,O=Brineza,C=CN");
			X500Name leafDn = new X500Name("CN=张三,OU=Dev,OU=Test,O=Brineza,C=CN");
			// Issuer equals subject, serial 1 and the CA flag set make this the self-signed root.
			root[i] = cert(rootDn, 1, rootDn, ca[i].exportPublicKey(0).getSubjectKeyInfo(), signer(i, ca[i]), true);
			leaf[i] = cert(rootDn, 0x1234, leafDn, user[i].exportPublicKey(0).getSubjectKeyInfo(), signer(i, ca[i]), false);
			forged[i] = cert(rootDn, 0x1234, leafDn, user[i].exportPublicKey(0).getSubjectKeyInfo(), signer(i, other), false);
			// One revoked entry, serial 0x77 for keyCompromise. Leaf's serial 0x1234 is not
			// listed.
			crl[i] = new X509v2CRLBuilder(rootDn, new Date(NOW - 60000))
					.addCRLEntry(BigInteger.valueOf(0x77), new Date(NOW - 60000), CRLReason.keyCompromise)
					.build(signer(i, ca[i])).getEncoded();
		}
	}

	static Signer signer(int i, Device d) {
		return i == 0 ? new Sm2Signer(d) : new RsaSigner(d);
	}

	/**
	 * Validity runs from NOW minus 60 s to NOW plus 1 h. Both extensions are critical, and the key
	 * usage allows only digitalSignature.
	 */
	static X509Certificate cert(X500Name issuer, long serial, X500Name subject, SubjectPublicKeyInfo pk, Signer signer,
			boolean isCa) throws Exception {
		return new X509Certificate(new X509v3CertificateBuilder(issuer, BigInteger.valueOf(serial),
				new Date(NOW - 60000), new Date(NOW + 3600000), subject, pk)
				.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa))
				.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature))
				.build(signer).getEncoded());
	}

	static VerifierProvider provider(int i) {
		// Verification is done by a soft provider opened on the CA device's folder and key size.
		return new SoftVerifierProvider().setParameter(caParams[i]);
	}

	@Test
	public void certificateIsReadFromDerAndPem() throws Exception {
		for (int i = 0; i < 2; i++) {
			X509Certificate c = leaf[i];
			// Re-parses the PEM text, and its DER must equal the original's byte for byte.
			X509Certificate fromPem = new X509Certificate(c.getPemCert().getBytes());
			assertTrue(c.getPemCert().startsWith("-----BEGIN CERTIFICATE-----"));
			assertArrayEquals(c.getDer(), fromPem.getDer());
			assertEquals(3, fromPem.getVersion());
			assertEquals(BigInteger.valueOf(0x1234), fromPem.getSerialNumber());
			// The serial string is hex: 0x1234 is 4660 in decimal but reads back as "1234".
			assertEquals("1234", fromPem.getSerialNumberString());
			assertEquals("张三", fromPem.getSuject().getDnValue("CN")[0]);
			// getDnValue returns every OU value, in the order they appear in the DN.
			assertEquals(Arrays.asList("Dev", "Test"), Arrays.asList(fromPem.getSuject().getDnValue("OU")));
			assertEquals("Root CA", fromPem.getIssuer().getDnValue("CN")[0]);
			// Certificate times keep whole seconds only, so the expected dates drop milliseconds:
			// for example, a value ending in 59123 ms becomes one ending in 59000.
			assertEquals(new Date((NOW - 60000) / 1000 * 1000), fromPem.getNotBeforDate());
			assertEquals(new Date((NOW + 3600000) / 1000 * 1000), fromPem.getNotAfterDate());
			assertTrue(fromPem.CheckDate(new Date(NOW)));
			// NOW plus 2 h is past notAfter, which is NOW plus 1 h.
			assertFalse(fromPem.CheckDate(new Date(NOW + 7200000)));
			assertTrue(fromPem.getStringOfExtensions().contains("2.5.29.19:"));
			assertTrue(fromPem.getStringOfExtensions().contains("2.5.29.15:"));
			assertEquals(SIGN_OIDS[i], fromPem.getSignaureAlgorithm().getAlgorithm().getId());
			// The raw signature over the signed part is checked with root's key on the user
			// device, so any device can verify when given the key.
			assertTrue(user[i].verifySignature(fromPem.getOringalSignedData(), fromPem.getSignature(),
					root[i].getPublicKey()));
			assertArrayEquals(user[i].exportPublicKey(0).toDer(), fromPem.getPublicKey().toDer());
		}
		X500Name dn = new X500Name("CN=V1,C=CN");
		X509Certificate v1 = new X509Certificate(new X509v1CertificateBuilder(dn, BigInteger.ONE, new Date(NOW - 60000),
				new Date(NOW + 3600000), dn, ca[0].exportPublicKey(0).getSubjectKeyInfo()).build(signer(0, ca[0])).getEncoded());
		assertEquals("", v1.getStringOfExtensions());
		try {
			// Bytes that are neither DER nor PEM must raise BrinezaCryptographyException.
			new X509Certificate("no certificate".getBytes());
			fail("parsed junk");
		} catch (BrinezaCryptographyException expected) {
		}
	}

	@Test
	public void certificateIsVerifiedAgainstItsIssuer() throws Exception {
		for (int i = 0; i < 2; i++) {
			// A bad signature gives false, as in the forged case. An issuer whose subject differs
			// from the certificate's issuer throws instead: root's issuer is rootDn, but leaf's
			// subject is leafDn.
			assertTrue(leaf[i].verifyCert(root[i], true, provider(i)));
			assertFalse(forged[i].verifyCert(root[i], true, provider(i)));
			assertTrue(root[i].verifyCert(root[i], true, provider(i)));
			try {
				root[i].verifyCert(leaf[i], true, provider(i));
				fail("issuer does not match");
			} catch (BrinezaCryptographyException expected) {
			}
			// 按名字取验签提供者：名字为签名算法 OID 的提供者
			VerifierProvider.registProvider(SIGN_OIDS[i], provider(i));
			assertTrue(leaf[i].verifyCert(root[i], true, SIGN_OIDS[i]));
			// The DER overload takes no provider.
			assertTrue(new X509Certificate().verifyCert(leaf[i].getDer(), root[i].getDer()));
			assertFalse(new X509Certificate().verifyCert(forged[i].getDer(), root[i].getDer()));
		}
	}

	@Test
	public void chainIsBuiltReadAndChecked() throws Exception {
		for (int i = 0; i < 2; i++) {
			// Encoded as PKCS7 with leaf first; each of the three reading constructors must give
			// back that same order.
			byte[] p7 = new PKIXCertPathHolder(Arrays.asList(leaf[i], root[i])).getEncoded("PKCS7");
			PKIXCertPathHolder[] read = { new PKIXCertPathHolder(p7), new PKIXCertPathHolder(new ByteArrayInputStream(p7)),
					new PKIXCertPathHolder(new ByteArrayInputStream(p7), "PKCS7") };
			for (PKIXCertPathHolder h : read) {
				List<X509Certificate> certs = h.getCertificats();
				assertEquals(2, certs.size());
				assertArrayEquals(leaf[i].getDer(), certs.get(0).getDer());
				assertArrayEquals(root[i].getDer(), certs.get(1).getDer());
				// CheckValid reports failure by throwing, as the forged chain below shows, not by
				// returning false.
				h.CheckValid(provider(i));
			}
			VerifierProvider.registProvider(SIGN_OIDS[i], provider(i));
			new PKIXCertPathHolder(p7).CheckValid(SIGN_OIDS[i]);
			try {
				new PKIXCertPathHolder(Arrays.asList(forged[i], root[i])).CheckValid(provider(i));
				fail("forged chain");
			} catch (BrinezaCryptographyException expected) {
			}
			// 用户证书的上级在链首
			PKIXCertPathHolder rootOnly = new PKIXCertPathHolder(Arrays.asList(root[i]));
			// The holder has only root, the leaf's direct issuer, at its head.
			assertTrue(leaf[i].verifyCertChain(rootOnly, provider(i)));
			assertFalse(forged[i].verifyCertChain(rootOnly, provider(i)));
		}
	}

	@Test
	public void crlIsVerifiedAndTellsRevokedCertificates() throws Exception {
		for (int i = 0; i < 2; i++) {
			Crl c = new Crl(crl[i]);
			// Round-trips the exact bytes it was built from.
			assertArrayEquals(crl[i], c.getEncodedBytes());
			assertTrue(c.verifyCrl(root[i], provider(i)));
			// verifyCrl accepts the issuer certificate or a bare public key; the user key is not
			// the signer's.
			assertTrue(c.verifyCrl(ca[i].exportPublicKey(0), provider(i)));
			assertFalse(c.verifyCrl(user[i].exportPublicKey(0), provider(i)));
			VerifierProvider.registProvider(SIGN_OIDS[i], provider(i));
			assertTrue(c.verifyCrl(root[i], SIGN_OIDS[i]));
			// true means the serial is not listed: 0x77 is listed, 0x1234 is not.
			assertFalse(c.verifyCertValid(BigInteger.valueOf(0x77)));
			assertTrue(c.verifyCertValid(leaf[i]));
			assertTrue(leaf[i].verifyCRL(c));
			assertTrue(new X509Certificate().verifyCrl(leaf[i].getDer(), crl[i]));
			// A certificate from the same issuer name with serial 0x77 counts as revoked, whatever
			// its key.
			X509Certificate revoked = cert(new X500Name("CN=Root CA,O=Brineza,C=CN"), 0x77, new X500Name("CN=r"),
					user[i].exportPublicKey(0).getSubjectKeyInfo(), signer(i, ca[i]), false);
			assertFalse(revoked.verifyCRL(c));
		}
	}

	@Test
	public void certificationRequestsAreSignedWithTheDeviceKey() throws Exception {
		for (int i = 0; i < 2; i++) {
			// Two routes, PKCS10Generator with signer and public key or Signer.genP10 directly,
			// must give requests with the same content.
			byte[][] p10s = { new PKCS10Generator(signer(i, user[i]), user[i].exportPublicKey(0)).genP10("CN=user,O=Brineza,C=CN"),
					signer(i, user[i]).genP10("CN=user,O=Brineza,C=CN") };
			for (byte[] p10 : p10s) {
				PKCS10CertificationRequest req = new PKCS10CertificationRequest(p10);
				assertEquals("user", new DN(req.getSubject()).getDnValue("CN")[0]);
				assertArrayEquals(user[i].exportPublicKey(0).toDer(), req.getSubjectPublicKeyInfo().getEncoded());
				assertEquals(SIGN_OIDS[i], req.getSignatureAlgorithm().getAlgorithm().getId());
				// The signature covers the DER of CertificationRequestInfo and is checked with the
				// user key on the ca device.
				assertTrue(ca[i].verifySignature(req.toASN1Structure().getCertificationRequestInfo().getEncoded(),
						req.getSignature(), user[i].exportPublicKey(0)));
			}
		}
	}

	@Test
	public void pkcs7SignaturesVerify() throws Exception {
		byte[] changed = "changed".getBytes();
		for (int i = 0; i < 2; i++) {
			Signer s = signer(i, user[i]);
			List<X509Certificate> certs = Arrays.asList(leaf[i]);
			// Attached embeds the content and the CRL. Detached does not, so its verifier must be
			// given MSG and the signer's certificate.
			byte[] attached = s.genPKCS7Signature(MSG, leaf[i].getDer(), crl[i], true, true, 0);
			byte[] detached = s.genPKCS7Signature(MSG, leaf[i].getDer(), null, false, false, 0);
			assertTrue(s.VerifyPKCS7Signature(null, attached, null));
			assertTrue(s.VerifyPKCS7Signature(MSG, detached, certs));
			assertFalse(s.VerifyPKCS7Signature(changed, detached, certs));
			try {
				// Without the signer's certificate, the call throws rather than returning false.
				s.VerifyPKCS7Signature(MSG, detached, Arrays.asList(root[i]));
				fail("verified without the signer's certificate");
			} catch (BrinezaCryptographyException expected) {
			}

			byte[] mine = s.genMyPKCS7Signature(MSG, leaf[i].getDer(), crl[i], true, true, 0);
			// The hand-built structure verifies with null data as well as with MSG, so it carries
			// the content.
			assertTrue(s.VerifyMyPKCS7Signature(null, mine, certs));
			assertTrue(s.VerifyMyPKCS7Signature(MSG, mine, certs));
			assertFalse(s.VerifyMyPKCS7Signature(changed, mine, certs));
			// 手工构造的结构 BC 也能读：签名者按颁发者和序列号找到
			assertTrue(s.VerifyPKCS7Signature(null, mine, null));
		}
	}

	@Test
	public void envelopeNamesItsRecipientByIssuerAndSerial() throws Exception {
		for (int i = 0; i < 2; i++) {
			// The envelope is made on the ca device but addressed to leaf. Only user, which holds
			// leaf's key, opens it at the end.
			EnvelopedData env = ca[i].ToEnvelopedData(MSG, leaf[i]);
			// Unwraps the first RecipientInfo into a KeyTransRecipientInfo and reads its recipient
			// identifier as an IssuerAndSerialNumber.
			IssuerAndSerialNumber isn = IssuerAndSerialNumber.getInstance(KeyTransRecipientInfo.getInstance(
					RecipientInfo.getInstance(env.getRecipientInfos().getObjectAt(0)).getInfo()).getRecipientIdentifier().getId());
			assertEquals(leaf[i].getIssuer().getX500Name(), isn.getName());
			assertEquals(leaf[i].getSerialNumber(), isn.getSerialNumber().getValue());
			assertArrayEquals(MSG, user[i].FromEnvelopedData(env));
		}
	}
}
