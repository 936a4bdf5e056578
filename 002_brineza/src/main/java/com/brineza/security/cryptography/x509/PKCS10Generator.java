/*
 * Builds a DER-encoded PKCS#10 certification request for a DN string, carrying the stored public
 * key and signed by the stored Signer.
 */
package com.brineza.security.cryptography.x509;

import com.brineza.bouncycastle.asn1.x500.X500Name;
import com.brineza.bouncycastle.pkcs.PKCS10CertificationRequest;
import com.brineza.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import com.brineza.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import com.brineza.security.cryptography.provider.Signer;

import java.io.IOException;
import java.security.PublicKey;

public class PKCS10Generator {

	private Signer signer;
	private PublicKey publicKey;

	public PKCS10Generator(Signer signer, PublicKey pk) {
		this.signer = signer;
		this.publicKey = pk;
	}

	public byte[] genP10(String dn) throws IOException {
		// dn must be an X.500 string such as "CN=a,O=b"; a malformed string fails here before any
		// signing.
		X500Name subject = new X500Name(dn);
		PKCS10CertificationRequestBuilder requestBuilder = new JcaPKCS10CertificationRequestBuilder(subject, publicKey);
		// The Signer is handed to the builder as its content signer, so the request signature
		// comes from it.
		PKCS10CertificationRequest request = requestBuilder.build(signer);
		return request.toASN1Structure().getEncoded("DER");
	}
}
