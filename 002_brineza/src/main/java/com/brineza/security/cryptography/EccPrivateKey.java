/*
 * Elliptic-curve private key held as a PKCS#8 PrivateKeyInfo. The info is either parsed from DER
 * or assembled from a raw scalar, an encoded public point and a curve OID. The inherited
 * PrivateKey logic derives parameters and DER from that info.
 */
package com.brineza.security.cryptography;

import com.brineza.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.brineza.bouncycastle.asn1.ASN1Primitive;
import com.brineza.bouncycastle.asn1.DERBitString;
import com.brineza.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import com.brineza.bouncycastle.asn1.sec.ECPrivateKey;
import com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.brineza.security.exception.BrinezaCryptographyException;

import java.io.IOException;
import java.math.BigInteger;

public class EccPrivateKey extends PrivateKey{
	private static final long serialVersionUID = 549500603776296212L;
	public EccPrivateKey(byte[] keyData) 
	{
		// getInstance throws on input that is not a PrivateKeyInfo, and PrivateKeyFactory relies
		// on that exception to fall back to RSA.
		this.privateKeyInfo=PrivateKeyInfo.getInstance(keyData);
	}
	public EccPrivateKey(String curveOid,byte[] integer,byte[] pkData) throws BrinezaCryptographyException {
		// Signum 1 reads the scalar bytes as unsigned big-endian, so a leading 0x80 byte still
		// gives a positive value. No curve parameters go in this inner structure because the curve
		// is named in the outer identifier.
		ASN1Primitive sm2PrivateKey = new ECPrivateKey(new BigInteger(1, integer), new DERBitString(pkData), null).toASN1Primitive();
		try {
			// Pairs a fixed algorithm OID with the caller's curve OID as parameters;
			// getModuleLength later reads those parameters back.
			privateKeyInfo = new PrivateKeyInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.10045.2.1"), new ASN1ObjectIdentifier(curveOid)), sm2PrivateKey);
		} catch (IOException e) {
			throw new BrinezaCryptographyException(e.getMessage());
		}
	}
	@Override
	public String getAlgorithm() {
		return this.privateKeyInfo.getPrivateKeyAlgorithm().getAlgorithm().getId();
	}

	@Override
	public String getFormat() {
		return  this.privateKeyInfo.getPrivateKeyAlgorithm().getAlgorithm().getId();
	}

	@Override
	public int getModuleLength() {
		// Parameters are compared by their string form. Only this one curve OID gives 256, and
		// every other value gives 384.
		if(this.privateKeyInfo.getPrivateKeyAlgorithm().getParameters().toString().equals("1.2.156.10197.1.301"))
		{
			return 256;
		}
		return 384;
	}

	@Override
	public byte[] getEncoded() {
		// Any failure from toDer is swallowed, and the method returns null.
		try {
			return this.toDer();
		} catch (Exception e) {
		}
		return null;
	}

}
