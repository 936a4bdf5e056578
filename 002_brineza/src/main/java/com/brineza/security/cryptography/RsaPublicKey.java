/*
 * RSA public key that keeps a PKCS#1 RSAPublicKey structure alongside the inherited info and
 * parameters. The structure comes from bare DER or the info's key bits, or is rebuilt from
 * parameters. getParameter derives parameters from the structure, and toDer always emits the X.509
 * info form.
 */
package com.brineza.security.cryptography;

import com.brineza.bouncycastle.asn1.ASN1Primitive;
import com.brineza.bouncycastle.asn1.pkcs.RSAPublicKey;
import com.brineza.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.brineza.bouncycastle.crypto.params.AsymmetricKeyParameter;
import com.brineza.bouncycastle.crypto.params.RSAKeyParameters;
import com.brineza.security.exception.BrinezaCryptographyException;

import java.io.IOException;

/**
 * 类说明
 * RSA 公钥
 */
public class RsaPublicKey extends PublicKey{
	private static final long serialVersionUID = 7263418102801003192L;
	private RSAPublicKey structure;
	@Override
	public byte[] toDer() throws BrinezaCryptographyException {
		byte[] rst = null;
		try {
			// For a key built from bare PKCS#1 DER, subjectKeyInfo starts null. getSubjectKeyInfo
			// then builds it from parameters derived from the structure.
			rst = this.getSubjectKeyInfo().getEncoded();
		} catch (IOException e) {
			throw new BrinezaCryptographyException(e.getMessage());
		}
		return rst;
	}
	public RsaPublicKey(RSAKeyParameters parameter) throws BrinezaCryptographyException, IOException 
	{
		super(parameter);
	}
	public RsaPublicKey(SubjectPublicKeyInfo keyInfo)
	{
		super(keyInfo);
		// The info's public key bits are themselves the PKCS#1 sequence, so they are parsed
		// straight into the structure.
		this.structure = RSAPublicKey.getInstance(keyInfo.getPublicKeyData().getBytes());
	}
	public RsaPublicKey(byte[] der) throws BrinezaCryptographyException, IOException
	{
		// Null or empty input is rejected before parsing with an explicit message.
		if (der == null || der.length == 0) {
			throw new BrinezaCryptographyException("输入的数据为空");
		}
		// Malformed DER makes fromByteArray throw IOException. The constructor declares it, and
		// PublicKeyFactory catches it.
		this.structure = RSAPublicKey.getInstance(ASN1Primitive.fromByteArray(der));
	}
	public RSAPublicKey getStructure()
	{
		if (this.structure ==null) {
			RSAKeyParameters rsaKeyParameter = (RSAKeyParameters)this.getParameter();
			if (rsaKeyParameter != null) {
				this.structure =  new RSAPublicKey(rsaKeyParameter.getModulus(),rsaKeyParameter.getExponent());
			}
		}
		return this.structure;
	}
	@Override
	public AsymmetricKeyParameter getParameter() {
		// Built only when missing and a structure exists. The false flag marks the parameters as
		// public.
		if (this.parameter == null && this.structure != null) {
			this.parameter =  new RSAKeyParameters(false,this.structure.getModulus(),this.structure.getPublicExponent());
		}
		return this.parameter;
	}
	@Override
	public int getModuleLength() {
		// Bit length of n, so a 2048-bit key returns 2048.
		return this.getStructure().getModulus().bitLength();
	}
	@Override
	public String getAlgorithm() {
		// Returns the same fixed OID string however the key was built.
		return "1.2.840.113549.1.1.1";
	}
	@Override
	public byte[] getEncoded() {
		try {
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
