/*
 * Builds a CMS EnvelopedData through the BouncyCastle superclass while leaving out both optional
 * parts.
 */
package com.brineza.security.cryptography.gm;

import com.brineza.bouncycastle.asn1.ASN1Set;
import com.brineza.bouncycastle.asn1.cms.EncryptedContentInfo;

/**
 * @desc GM/T 0010 数字信封 EnvelopedData ::= SEQUENCE { version, recipientInfos, encryptedContentInfo }，
 *       即没有originatorInfo和unprotectedAttrs的CMS EnvelopedData
 */
public class EnvelopedData extends com.brineza.bouncycastle.asn1.cms.EnvelopedData {

	/**
	 * Null originatorInfo and null unprotectedAttrs keep those fields out of the encoding, so only
	 * recipientInfos and encryptedContentInfo are supplied.
	 */
	public EnvelopedData(ASN1Set recipientInfos, EncryptedContentInfo encryptedContentInfo) {
		super(null, recipientInfos, encryptedContentInfo, (ASN1Set) null);
	}
}
