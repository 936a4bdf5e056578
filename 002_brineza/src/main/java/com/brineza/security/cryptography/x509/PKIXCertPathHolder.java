/*
 * Holds a certificate path parsed with a fixed Bouncy Castle provider instance, either from bytes
 * or a stream (trying PEM, then PKCS7, then PkiPath) or from a list of X509Certificate wrappers.
 * getCertificats converts the path into wrappers once and caches them; CheckValid walks that list,
 * verifying each certificate against the next and the last against itself, and honours the
 * checkDate flag. getEncoded writes the path back out in a chosen encoding.
 */
package com.brineza.security.cryptography.x509;

import com.brineza.bouncycastle.cert.CertException;
import com.brineza.bouncycastle.jcajce.provider.asymmetric.x509.PKIXCertPath;
import com.brineza.bouncycastle.jce.provider.X509CertificateObject;
import com.brineza.bouncycastle.jce.provider.BouncyCastleProvider;
import com.brineza.security.cryptography.provider.VerifierProvider;
import com.brineza.security.exception.ProviderException;
import com.brineza.security.exception.BrinezaCryptographyException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.List;

public class PKIXCertPathHolder {

	static {
		// Registers a provider under "BC" only if none is present; the factory calls below pass bc
		// directly and do not depend on this registration.
		Provider provider = Security.getProvider("BC");
		if (provider == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	// 按对象取：名字 "BC" 也可能是别的（未重定位的）BouncyCastle
	private static final Provider bc = new BouncyCastleProvider();

	public PKIXCertPathHolder(InputStream inStream, String encode) throws CertificateException, NoSuchProviderException {
		certPath = getCertPath(inStream, encode);
	}

	/**
	 * The stream must support reset back to its start; each failed format attempt rewinds before
	 * the next, and the final PkiPath failure propagates.
	 */
	public PKIXCertPathHolder(InputStream inStream) throws CertificateException, NoSuchProviderException {
		try {
			certPath = getCertPath(inStream, "PEM");
			// After a successful parse the stream is rewound so the caller finds it at its start.
			inStream.reset();
		} catch (Exception ex) {
			resetStream(inStream);
			try {
				certPath = getCertPath(inStream, "PKCS7");
				inStream.reset();
			} catch (Exception e) {
				resetStream(inStream);
				certPath = getCertPath(inStream, "PkiPath");
			}
		}
	}

	/**
	 * An IOException from reset, such as from a stream without mark support, becomes
	 * CertificateException to fit the declared exceptions.
	 */
	private static void resetStream(InputStream inStream) throws CertificateException {
		try {
			inStream.reset();
		} catch (IOException e) {
			throw new CertificateException(e);
		}
	}

	public PKIXCertPathHolder(List<X509Certificate> certs) throws CertificateParsingException {
		List<X509CertificateObject> jacCertificates = new ArrayList<X509CertificateObject>();
		for (X509Certificate certificate : certs) {
			// Each wrapper goes through its ASN.1 structure into a Bouncy Castle certificate
			// object; list order becomes path order.
			jacCertificates.add(new X509CertificateObject(certificate.getX509CertificateHolder().toASN1Structure()));
		}
		try {
			certPath = (PKIXCertPath) CertificateFactory.getInstance("X.509", bc).generateCertPath(jacCertificates);
		} catch (Exception e) {
			throw new CertificateParsingException(e.getMessage());
		}
	}

	/**
	 * Package-private and set by every constructor.
	 */
	PKIXCertPath certPath;

	private PKIXCertPath getCertPath(InputStream inStream, String encode) throws CertificateException, NoSuchProviderException {
		CertificateFactory fact = CertificateFactory.getInstance("X.509", bc);
		PKIXCertPath cp = (PKIXCertPath) fact.generateCertPath(inStream, encode);
		return cp;
	}

	public PKIXCertPathHolder(byte[] data) throws CertificateException, NoSuchProviderException {
		// A ByteArrayInputStream resets to offset 0, so each format attempt sees the whole array.
		this(new ByteArrayInputStream(data, 0, data.length));
	}

	/**
	 * Cache filled by the first getCertificats call.
	 */
	private List<X509Certificate> certs;

	private boolean checkDate = true;

	public void setCheckDate(boolean check) {
		checkDate = check;
	}

	/**
	 * Later calls return the same mutable list, so changes a caller makes to it persist in the
	 * cache.
	 */
	public List<X509Certificate> getCertificats() throws BrinezaCryptographyException, IOException, CertificateEncodingException {
		if (this.certs == null) {
			List<X509Certificate> list = new ArrayList<X509Certificate>();
			List certs = certPath.getCertificates();
			for (int i = 0; i < certs.size(); i++) {
				// Each certificate is re-encoded and parsed into the wrapper type, so the wrappers
				// do not share objects with certPath.
				byte[] bytes = ((java.security.cert.X509Certificate) certs.get(i)).getEncoded();
				list.add(new X509Certificate(bytes));
			}
			this.certs = list;
		}
		return this.certs;
	}

	/**
	 * For a path [A,B,C] this checks A with B as issuer, then B with C, then C with itself; the
	 * first false throws BrinezaCryptographyException. An empty path leaves current null when the
	 * final self check runs, which throws NullPointerException.
	 */
	public void CheckValid(VerifierProvider provider) throws BrinezaCryptographyException, CertificateExpiredException,
		CertificateNotYetValidException, CertException, CertificateEncodingException, IOException {
		List<X509Certificate> certs = getCertificats();

		X509Certificate current = null;
		X509Certificate befor = null;
		boolean r = false;
		for (X509Certificate temp : certs) {
			befor = current;
			current = temp;
			if (current == null || befor == null) {
				continue;
			}
			r = befor.verifyCert(current, checkDate, provider);
			if (!r) {
				throw new BrinezaCryptographyException("非法证书链");
			}
		}
		r = current.verifyCert(current, checkDate, provider);
		if (!r) {
			throw new BrinezaCryptographyException("非法证书链");
		}
	}

	public void CheckValid(String providerName) throws ProviderException, BrinezaCryptographyException,
			CertificateExpiredException, CertificateNotYetValidException, CertificateEncodingException, CertException, IOException {
		// As in Crl, the named verifier is cloned and the clone is what gets used.
		CheckValid(VerifierProvider.getInstanse(providerName).clone());
	}

	public byte[] getEncoded(String encoding) throws CertificateEncodingException {
		return certPath.getEncoded(encoding);
	}

	/**
	 * Uses the path's default encoding instead of a named one.
	 */
	public byte[] getEncoded() throws CertificateEncodingException {
		return certPath.getEncoded();
	}
}
