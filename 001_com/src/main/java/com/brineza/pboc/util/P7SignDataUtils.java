/*
 * Assembles a signed-data message with the plaintext attached, in the ASN.1 layout that
 * P7EnvelopedDataUtils.parseASN1SignedData reads back by position. It performs no signing itself.
 * The caller supplies a signature already computed over the data, and the certificate supplies the
 * embedded certificate plus the signer issuer and serial.
 */
package com.brineza.pboc.util;

import com.brineza.bouncycastle.asn1.ASN1EncodableVector;
import com.brineza.bouncycastle.asn1.ASN1Integer;
import com.brineza.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.brineza.bouncycastle.asn1.ASN1Primitive;
import com.brineza.bouncycastle.asn1.DEROctetString;
import com.brineza.bouncycastle.asn1.DERSequence;
import com.brineza.bouncycastle.asn1.DERSet;
import com.brineza.bouncycastle.asn1.DERTaggedObject;
import com.brineza.bouncycastle.asn1.x509.Certificate;

import java.io.IOException;

public final class P7SignDataUtils {
    //SIGN DATA OID
    private static final String SIGN_DATA_TYPE_OID = "1.2.156.10197.6.1.4.2.2";

    /**
     * SM3摘要算法 oid
     */
    private static final String SM3_DIGEST_TYPE_OID = "1.2.156.10197.1.401";

    /**
     * p7里的明文数据类型
     * oid
     */
    private static final String DATA_TYPE_OID = "1.2.156.10197.6.1.4.2.1";

    private static final String SM2_TYPE_OID = "1.2.156.10197.1.301.1";


    private P7SignDataUtils() {
    }

    /**
     * The body order is version 1, SM3 digest set, plain-data sequence, [0] certificate, signer
     * set. The parser fetches these at indices 2, 3 and 4, so reordering them breaks parsing on
     * the decrypting side.
     */
    public static byte[] buildP7AttachData(Certificate certificate, byte[] plain, byte[] signature) {
        // 签名数据内容
        ASN1EncodableVector contextVector = new ASN1EncodableVector();
        // version
        contextVector.add(new ASN1Integer(1L));
        //digestAlgorithms
        ASN1EncodableVector digestAlgVector = new ASN1EncodableVector();
        digestAlgVector.add(new ASN1ObjectIdentifier(P7SignDataUtils.SM3_DIGEST_TYPE_OID));
        contextVector.add(new DERSet(new DERSequence(digestAlgVector)));
        //Plain data
        ASN1EncodableVector plainDataVector = new ASN1EncodableVector();
        plainDataVector.add(new ASN1ObjectIdentifier(P7SignDataUtils.DATA_TYPE_OID));
        // An explicit [0] tag around the octet string gives the "[0]#" text prefix that the parser
        // strips.
        plainDataVector.add(new DERTaggedObject(0, new DEROctetString(plain)));
        contextVector.add(new DERSequence(plainDataVector));
        //Certificate
        ASN1Primitive certPrimitive = certificate.toASN1Primitive();
        contextVector.add(new DERTaggedObject(0, certPrimitive));
        //Signature
        ASN1EncodableVector signatureVector = new ASN1EncodableVector();
        // Signer info order is version, issuer-and-serial, SM3 digest identifier, SM2 signature
        // identifier, then the signature at index 4.
        signatureVector.add(new ASN1Integer(1L));
        ASN1EncodableVector certIssuerAndSnVector = new ASN1EncodableVector();
        certIssuerAndSnVector.add(certificate.getIssuer().toASN1Primitive());
        certIssuerAndSnVector.add(certificate.getSerialNumber().toASN1Primitive());
        signatureVector.add(new DERSequence(certIssuerAndSnVector));
        signatureVector.add(new DERSequence(new ASN1ObjectIdentifier(P7SignDataUtils.SM3_DIGEST_TYPE_OID)));
        // 使用符合GM／T 0015的非对称密码服务的签名算法
        signatureVector.add(new DERSequence(new ASN1ObjectIdentifier(P7SignDataUtils.SM2_TYPE_OID)));
        signatureVector.add(new DEROctetString(signature));
        contextVector.add(new DERSet(new DERSequence(signatureVector)));
        DERTaggedObject context = new DERTaggedObject(0, new DERSequence(contextVector));

        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(new ASN1ObjectIdentifier(P7SignDataUtils.SIGN_DATA_TYPE_OID));
        vector.add(context);

        DERSequence rootSequence = new DERSequence(vector);

        try {
            // An encoding failure is rethrown as RuntimeException.
            return rootSequence.getEncoded();
        } catch (IOException e) {
            throw new RuntimeException("Build p7 signature data failed. " + e.getMessage());
        }
    }
}
