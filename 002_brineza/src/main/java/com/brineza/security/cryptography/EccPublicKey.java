/*
 * Elliptic-curve public key stored as an X.509 SubjectPublicKeyInfo. It is built from a curve OID
 * plus encoded point, from an existing info object, or from DER. Parameter derivation and PEM
 * output come from the PublicKey base.
 */
package com.brineza.security.cryptography;

import com.brineza.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.brineza.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.io.IOException;

public class EccPublicKey extends PublicKey{
	private String errorString = "";
	private static final long serialVersionUID = 1L;
	public EccPublicKey(String curveOid,byte[] pointQ)
	{
		// The point bytes become the public key bit string unchanged, with the curve OID as the
		// algorithm parameters.
		this.subjectKeyInfo =new SubjectPublicKeyInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.10045.2.1"), new ASN1ObjectIdentifier(curveOid)),pointQ); 
	}
	public EccPublicKey(SubjectPublicKeyInfo keyInfo)
	{
		this.subjectKeyInfo = keyInfo;
	}
	public EccPublicKey(byte[] der)
	{
		// Throws on DER that is not a SubjectPublicKeyInfo; PublicKeyFactory treats that as the
		// cue to try RSA.
		this.subjectKeyInfo = SubjectPublicKeyInfo.getInstance(der);
	}
	@Override
	public String getAlgorithm() {
		return this.subjectKeyInfo.getAlgorithm().getAlgorithm().getId();
	}

	@Override
	public byte[] getEncoded() {
		try {
			return this.subjectKeyInfo.getEncoded("DER");
		} catch (IOException e) {
			// The failure text is kept until a later failure replaces it, and the caller sees only
			// null.
			errorString = e.toString();
			return null;
		}
	}
	public String getErrorString()
	{
		return errorString;
	}
	@Override
	public String getFormat() {
		return this.subjectKeyInfo.toString();
	}

	@Override
	public int getModuleLength() {
		// Same rule as EccPrivateKey: one curve OID gives 256 bits, and any other gives 384.
		if(this.subjectKeyInfo.getAlgorithm().getParameters().toString().equals("1.2.156.10197.1.301"))
		{
			return 256;
		}
		return 384;
	}

}
