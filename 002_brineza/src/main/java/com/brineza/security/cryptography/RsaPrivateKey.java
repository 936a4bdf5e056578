/*
 * RSA private key that adds the PKCS#1 RSAPrivateKey structure to the inherited forms. It converts
 * lazily between that structure and CRT key parameters. toDer is overridden, so DER output is the
 * PKCS#1 structure rather than a PKCS#8 info object.
 */
package com.brineza.security.cryptography;

import com.brineza.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import com.brineza.bouncycastle.asn1.pkcs.RSAPrivateKey;
import com.brineza.bouncycastle.crypto.params.AsymmetricKeyParameter;
import com.brineza.bouncycastle.crypto.params.RSAKeyParameters;
import com.brineza.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import com.brineza.security.exception.BrinezaCryptographyException;

import java.io.IOException;

public  class RsaPrivateKey extends PrivateKey implements java.security.PublicKey {
	private static final long serialVersionUID = 116044390577612844L;
	/**
	 * PKCS#1 form, either parsed from DER or built from CRT parameters in getPriveKey.
	 */
	private RSAPrivateKey structure;
	public RsaPrivateKey(RSAKeyParameters parameter) {
		super(parameter);
	}
	protected RsaPrivateKey(PrivateKeyInfo keyInfo)
	{
		super(keyInfo);
	}
	public RsaPrivateKey(byte[] der) 
	{
		structure = RSAPrivateKey.getInstance(der);
		// Converts the parsed structure into CRT parameters at once so both forms exist; malformed
		// input has already failed in getInstance.
		this.getParameter();
	}
	private RSAPrivateKey getPriveKey()
	{
		if (this.structure != null) {
			return this.structure;
		}
		// Requires parameter to be RSAPrivateCrtKeyParameters. Any other type makes the cast throw
		// ClassCastException, and a null parameter gives NullPointerException.
		RSAPrivateCrtKeyParameters p=(RSAPrivateCrtKeyParameters)this.parameter;
		this.structure = new RSAPrivateKey(p.getModulus(),
				p.getPublicExponent(),
				p.getExponent(),
                p.getP(),
                p.getQ(),
                p.getDP(),
                p.getDQ(),
                p.getQInv());
		return this.structure;
	}
	@Override
	public AsymmetricKeyParameter getParameter() {
		if (this.parameter != null) {
			return this.parameter;
		}
		if (this.structure != null) {
			// Maps the PKCS#1 fields one to one: prime1 and prime2 become p and q, exponent1 and
			// exponent2 become dP and dQ, and coefficient becomes qInv.
			this.parameter = new RSAPrivateCrtKeyParameters(this.structure.getModulus(),
					this.structure.getPublicExponent(),
					this.structure.getPrivateExponent(),
					this.structure.getPrime1(),this.structure.getPrime2(),
					this.structure.getExponent1(),
					this.structure.getExponent2(),
					this.structure.getCoefficient());
		}
		return this.parameter;
	}
	@Override
	public byte[] toDer() throws BrinezaCryptographyException {
		byte[] rst = null;
		try {
			// Encodes the bare PKCS#1 structure, not the PrivateKeyInfo the base class would
			// produce.
			rst= this.getPriveKey().getEncoded();
		} catch (IOException e) {
			throw new BrinezaCryptographyException(e.getMessage());
		}
		return rst;
	}
	@Override
	public int getModuleLength() {
		// Bit length of the modulus n; a modulus whose top set bit is bit 2047 gives 2048.
		return this.getPriveKey().getModulus().bitLength();
	}
	@Override
	public String getAlgorithm() {
		return null;
	}
	@Override
	public byte[] getEncoded() {
		try {
			// Any encoding failure is swallowed, and the method returns null.
			return this.toDer();
		} catch (Exception e) {
		}
		return null;
	}
	@Override
	public String getFormat() {
		return null;
	}

}
