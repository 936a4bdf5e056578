/*
 * Manual driver routines that read certificate and chain files from fixed local paths and exercise
 * X509Certificate, PKIXCertPathHolder and BaseVerifierProvider: parsing a certificate, building
 * and encoding a PKCS#7 chain, verifying one certificate against another, and merging extra
 * certificates into a chain. Each routine passes by returning and fails by throwing; none returns
 * a value or prints. mergeChainEx is the one reusable piece: it parses an optional chain, appends
 * certificates whose serial number is not yet present, and re-encodes the whole list as PKCS#7.
 * Only testVerify is run from main.
 */
package com.brineza.security.cryptography.test;

import com.brineza.bouncycastle.cert.CertException;
import com.brineza.security.cryptography.provider.BaseVerifierProvider;
import com.brineza.security.cryptography.provider.Device;
import com.brineza.security.cryptography.provider.VerifierProvider;
import com.brineza.security.cryptography.provider.wjb.WjbDevice;
import com.brineza.security.cryptography.x509.PKIXCertPathHolder;
import com.brineza.security.cryptography.x509.X509Certificate;
import com.brineza.security.exception.BrinezaCryptographyException;
import com.brineza.security.util.Util;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class X509CertificateTest {

	public static void main(String[] args) throws Exception {
		// The other routines are reached only by editing this call.
		testVerify();

	}

	public static void testCert() throws Exception {
		FileInputStream fileIn = new FileInputStream("d://test//chain//test1.pem");
		// A single read call fills at most 2 * 10 * 100 = 2000 bytes; only the count that call
		// returns is copied into certdata and parsed.
		byte[] data = new byte[2 * 10 * 100];
		int length = fileIn.read(data);
		byte[] certdata = new byte[length];
		System.arraycopy(data, 0, certdata, 0, length);
		fileIn.close();

		X509Certificate cert = new X509Certificate();
		cert.Parse(certdata);

		String extensions = cert.getStringOfExtensions();
		Date notAfter = cert.getNotAfterDate();
		Date notBefor = cert.getNotBeforDate();
		if (notAfter == notBefor) {
			throw new Exception("");
		}
		byte[] originalData = cert.getOringalSignedData();
		String[] cnValues = cert.getIssuer().getDnValue("CN");
		byte[] signature = cert.getSignature();

		// Each getter is expected to give a non-null result for a parsed certificate; any null
		// ends the check with a plain Exception.
		if (signature == null || originalData == null
				|| extensions == null || cnValues == null) {
			throw new Exception("");
		}
	}

	private static void createCertChain() throws BrinezaCryptographyException, CertificateParsingException, CertificateEncodingException {
		byte[] ca1Data = Util.fileRead("d://test//chain//device.cer");
		byte[] ca2Data = Util.fileRead("d://test//chain//root.cer");
		X509Certificate ca1Cert = new X509Certificate(ca2Data);

		X509Certificate ca2Cert = new X509Certificate(ca2Data);


		// The list order is the order the path is built in, and so the order written to the PKCS#7
		// file.
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		certs.add(ca1Cert);
		certs.add(ca2Cert);
		PKIXCertPathHolder pcph = new PKIXCertPathHolder(certs);
		Util.fileWrite(pcph.getEncoded("PKCS7"), "d://test//chain//chainRoot.spc");
	}

	private static void testCertChain() throws BrinezaCryptographyException, CertificateException, NoSuchProviderException, CertException, IOException {
		byte[] chain = Util.fileRead("d://test//chain//test1.pem");
		// Success here means only that one of the PEM, PKCS7 or PkiPath parses accepted the file;
		// nothing is verified.
		PKIXCertPathHolder pcph = new PKIXCertPathHolder(chain);

	}

	private static void testCert1() throws BrinezaCryptographyException, IOException {
		byte[] signCert = Util.fileRead("d://test//chain//2.cer");
		byte[] rootCert = Util.fileRead("d://test//chain//2.cer");
		X509Certificate sCert = new X509Certificate(signCert);
		X509Certificate rCert = new X509Certificate(rootCert);

		Device d = new WjbDevice("WjbTOO_4", "<PIN>");
		VerifierProvider vp = new BaseVerifierProvider(d);
		// Date checking is on, so verifyCert also weighs the certificate's validity period; a
		// false result is turned into an exception below.
		boolean rst = sCert.verifyCert(rCert, true, vp);
		if (!rst) {
			throw new BrinezaCryptographyException();
		}
	}

	public static byte[] mergeChainEx(byte[] chain, List<byte[]> cs) throws BrinezaCryptographyException {
		try {
			List<X509Certificate> certs = new ArrayList<X509Certificate>();
			// With a null chain the merge starts from an empty list, so the output holds only the
			// certificates from cs.
			if (chain != null) {
				PKIXCertPathHolder certPath = new PKIXCertPathHolder(chain);
				// This is the holder's cached list, so the adds below extend it in place; the
				// holder is local, so no one else sees that.
				certs = certPath.getCertificats();
			}
			for (byte[] cert : cs) {
				X509Certificate xc = new X509Certificate(cert);
				boolean isContain = false;
				for (X509Certificate x : certs) {
					// Duplicates are judged by serial number string alone: a certificate whose
					// serial matches any one already listed is skipped, e.g. two inputs with
					// serial 1A yield one entry.
					if (x.getSerialNumberString().equals(xc.getSerialNumberString())) {
						isContain = true;
						break;
					}
				}
				if (!isContain) {
					certs.add(xc);
				}
			}
			PKIXCertPathHolder newCertPath = new PKIXCertPathHolder(certs);
			byte[] rst = newCertPath.getEncoded("PKCS7");
			return rst;
		} catch (Exception e) {
			throw new BrinezaCryptographyException(e.getMessage());
		}
	}

	private static void testMergeChainEx() throws BrinezaCryptographyException {
		byte[] chain = Util.fileRead("d://test//chain//root.pem");
		List<byte[]> certs = new ArrayList<byte[]>();
		certs.add(chain);
		// The same bytes serve as both the chain and the single extra certificate, so each
		// candidate is checked against the chain it came from.
		byte[] rst = mergeChainEx(chain, certs);

		Util.fileWrite(rst, "d://test//chain//certMerge.spc");
	}

	private static void testVerify() throws BrinezaCryptographyException, CertificateException, NoSuchProviderException {
		byte[] chain = Util.fileRead("d://test//chain//test.pem");
		byte[] cert = Util.fileRead("d://test//RMS.cer");
		// Parsing the same bytes twice gives two independent holders; the routine passes if
		// neither constructor throws.
		PKIXCertPathHolder chainHolder = new PKIXCertPathHolder(chain);
		PKIXCertPathHolder chainHolder1 = new PKIXCertPathHolder(chain);
		X509Certificate certHolder = new X509Certificate(cert);

	}

}
