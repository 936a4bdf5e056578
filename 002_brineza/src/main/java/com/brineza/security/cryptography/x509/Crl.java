/*
 * Wraps a CRL parsed from its encoding and answers two questions: whether the CRL's signature
 * checks out under a given public key or a certificate's key, and whether a serial number appears
 * on it. Verification goes through a VerifierProvider, either passed in or fetched by name and
 * cloned; its update result is what the CRL holder checks the signature with.
 */
package com.brineza.security.cryptography.x509;

import com.brineza.bouncycastle.cert.CertException;
import com.brineza.bouncycastle.cert.X509CRLEntryHolder;
import com.brineza.bouncycastle.cert.X509CRLHolder;
import com.brineza.security.cryptography.PublicKey;
import com.brineza.security.cryptography.provider.VerifierProvider;

import java.io.IOException;
import java.math.BigInteger;

public class Crl {

	private X509CRLHolder x509Crl = null;

	public Crl(byte[] crlEncoding) throws IOException {
		x509Crl = new X509CRLHolder(crlEncoding);
	}

	public byte[] getEncodedBytes() throws IOException {
		return x509Crl.getEncoded();
	}

	public X509CRLHolder getCrlHolder() {
		return x509Crl;
	}

	public boolean verifyCrl(PublicKey pubKey, VerifierProvider provider) throws CertException {
		return x509Crl.isSignatureValid(provider.update(pubKey));
	}

	public boolean verifyCrl(PublicKey pubKey, String providerName) throws Exception {
		// update is applied to the clone, not to the instance getInstanse returned.
		return verifyCrl(pubKey, VerifierProvider.getInstanse(providerName).clone());
	}

	public boolean verifyCrl(X509Certificate cert, VerifierProvider provider) throws Exception {
		return x509Crl.isSignatureValid(provider.update(cert.getPublicKey()));
	}

	public boolean verifyCrl(X509Certificate cert, String providerName) throws Exception {
		return verifyCrl(cert, VerifierProvider.getInstanse(providerName).clone());
	}

	public boolean verifyCertValid(X509Certificate cert) {
		return verifyCertValid(cert.getSerialNumber());
	}

	/**
	 * A true result only means the serial is absent from this CRL's revoked list; the CRL's own
	 * signature and dates are not checked here.
	 */
	public boolean verifyCertValid(BigInteger serialNumber) {
		X509CRLEntryHolder cer = x509Crl.getRevokedCertificate(serialNumber);
		if (cer == null) {
			return true;
		}
		return false;
	}
}
