/*
 * Builds a self-signed RSA certificate with the BouncyCastle builder classes and writes it to a
 * temporary file. It then checks that CertUtil reads the same subject DN, serial number and
 * validity from the file path and from the raw bytes. The second test runs getSubjectEntry on a
 * hand-written DN: the attribute name matches in any case, the value keeps its own case, and an
 * absent attribute gives an empty string.
 */
package cn.com.brineza.common.cert;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.brineza.bouncycastle.asn1.x500.X500Name;
import com.brineza.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import com.brineza.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class CertUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsDnSerialNumberAndValidityFromFileAndBytes() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		BigInteger sn = new BigInteger("1234567890abcdef", 16);
		// Both dates are whole seconds, because X.509 validity times hold no milliseconds and the
		// equality checks below would fail otherwise.
		Date notBefore = new Date(1700000000000L);
		Date notAfter = new Date(1800000000000L);
		X500Name dn = new X500Name("CN=Test1,OID.2.5.4.45=uid-42,O=Tast,C=CN");
		byte[] cert = new JcaX509v3CertificateBuilder(dn, sn, notBefore, notAfter, dn, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();
		File file = tmp.newFile("1.cer");
		Files.write(file.toPath(), cert);

		String subject = CertUtil.getCertDNFromFile(file.getPath());
		assertEquals(subject, CertUtil.getCertDNFromFile(cert));
		assertEquals("Test1", CertUtil.getSubjectEntry("CN", subject));
		// The attribute is found under the same dotted OID.2.5.4.45 form the DN was written with.
		assertEquals("uid-42", CertUtil.getSubjectEntry("OID.2.5.4.45", subject));
		assertEquals(sn, CertUtil.getCertSN(file.getPath()));
		assertEquals(sn, CertUtil.getCertSN(cert));
		CertValideDate validity = CertUtil.getCertValideDate(file.getPath());
		assertEquals(notBefore, validity.getNotBefore());
		assertEquals(notAfter, validity.getNotAfter());
		assertEquals(notAfter, CertUtil.getCertValideDate(cert).getNotAfter());
	}

	@Test
	public void subjectEntryKeepsTheValueCaseWhenTheNameCaseDiffers() {
		String dn = "CN=Test1, C=CN, L=BeiJing, O=Tast";
		assertEquals("Test1", CertUtil.getSubjectEntry("cn", dn));
		assertEquals("BeiJing", CertUtil.getSubjectEntry("l", dn));
		assertEquals("", CertUtil.getSubjectEntry("OU", dn));
	}
}
