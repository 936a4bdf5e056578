/*
 * Holds an elliptic-curve key as ASN.1 values and writes it out as a DER sequence of version 1,
 * the private key octet string, the OID under tag [0] and the public key bit string under tag [1].
 * The three constructors set different fields. toASN1Object reads the private key and OID, which
 * only the three-argument constructor sets.
 */
package com.brineza.pboc.hsm.entity;

import com.brineza.bouncycastle.asn1.ASN1EncodableVector;
import com.brineza.bouncycastle.asn1.ASN1Integer;
import com.brineza.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.brineza.bouncycastle.asn1.ASN1OctetString;
import com.brineza.bouncycastle.asn1.ASN1Sequence;
import com.brineza.bouncycastle.asn1.ASN1TaggedObject;
import com.brineza.bouncycastle.asn1.DERBitString;
import com.brineza.bouncycastle.asn1.DEROctetString;
import com.brineza.bouncycastle.asn1.DERSequence;
import com.brineza.bouncycastle.asn1.DERTaggedObject;
import com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;

import java.util.Enumeration;

public class SubjectEcPrivateKeyInfo {
	private AlgorithmIdentifier algId;
	private DERBitString pubKeyData;
	private ASN1OctetString priKeyData;
	private ASN1ObjectIdentifier derOID;

	public SubjectEcPrivateKeyInfo(AlgorithmIdentifier algId,byte[] publicKey){
		pubKeyData = new DERBitString(publicKey);
		this.algId = algId;
	}

	public SubjectEcPrivateKeyInfo(ASN1ObjectIdentifier algId,byte[] privateKey,byte[] publicKey){
		pubKeyData = new DERBitString(publicKey);
		priKeyData = new DEROctetString(privateKey);
		derOID    = algId;
	}

	/**
	 * Reads exactly two elements in order, an AlgorithmIdentifier then the public key bit string.
	 * A sequence of any other size is rejected before anything is read.
	 */
	public SubjectEcPrivateKeyInfo(ASN1Sequence seq) {
		if (seq.size() != 2) {
			throw new IllegalArgumentException("Bad sequence size: "+ seq.size());
		}
		Enumeration e = seq.getObjects();
		algId = AlgorithmIdentifier.getInstance(e.nextElement());
		pubKeyData = DERBitString.getInstance(e.nextElement());
	}

	/**
	 * The explicit flag tells ASN1Sequence.getInstance whether the sequence is wrapped inside the
	 * tag or carries it implicitly.
	 */
	public static SubjectEcPrivateKeyInfo getInstance(ASN1TaggedObject obj,boolean explicit) {
		return getInstance(ASN1Sequence.getInstance(obj, explicit));
	}

	/**
	 * An existing instance is returned as is and a sequence is parsed. Any other object type
	 * throws.
	 */
	public static SubjectEcPrivateKeyInfo getInstance(Object obj) {
		if (obj instanceof SubjectEcPrivateKeyInfo) {
			return (SubjectEcPrivateKeyInfo) obj;
		} else if (obj instanceof ASN1Sequence) {
			return new SubjectEcPrivateKeyInfo((ASN1Sequence) obj);
		}
		throw new IllegalArgumentException("unknown object in factory: "+ obj.getClass().getName());
	}

	public AlgorithmIdentifier getAlgorithmId() {
		return algId;
	}

	public DERBitString getPublicKeyData() {
		return pubKeyData;
	}

	public DERSequence toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new ASN1Integer(1L));
		v.add(priKeyData);
		// The two-argument DERTaggedObject constructor tags explicitly, so each value keeps its
		// own universal header inside the context tag.
		v.add(new DERTaggedObject(0, derOID));
		v.add(new DERTaggedObject(1, pubKeyData));
		return new DERSequence(v);
	}
}
