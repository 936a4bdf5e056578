/*
 * Builds the unsigned parts needed for SM2 certificates: a PKCS#10 request body from a DN and
 * public key, and a WST X.509 v3 generator preloaded with serial, names, validity, the SM3WithSM2
 * algorithm and a key-usage extension. Neither method signs or produces a finished certificate.
 */
package com.brineza.pboc.util;

import com.brineza.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.brineza.bouncycastle.asn1.ASN1Primitive;
import com.brineza.bouncycastle.asn1.ASN1Sequence;
import com.brineza.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import com.brineza.bouncycastle.asn1.x500.X500Name;
import com.brineza.bouncycastle.asn1.x509.KeyUsage;
import com.brineza.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.brineza.bouncycastle.asn1.x509.X509Extensions;
import com.brineza.bouncycastle.asn1.x509.X509Name;
import com.brineza.pboc.hsm.entity.WSTX509V3CertificateGenerator;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Date;

public class CertificationUtil {

    public static final ASN1ObjectIdentifier SIGN_OID = new ASN1ObjectIdentifier("1.2.156.10197.1.501");


    public static CertificationRequestInfo buildCertificationRequestInfo(String dn, PublicKey pub) {
        X500Name subject = new X500Name(dn);
        ASN1Sequence seq;
        try {
            // The key's encoding is parsed as a DER SubjectPublicKeyInfo; a parse failure is
            // rethrown as IllegalArgumentException, and a non-sequence result fails the cast.
            seq = (ASN1Sequence) ASN1Primitive.fromByteArray(pub.getEncoded());
        } catch (IOException e) {
            throw new IllegalArgumentException("can't encode public key");
        }

        // The request carries no attributes, since null is passed for the attribute set.
        CertificationRequestInfo info = new CertificationRequestInfo(subject, SubjectPublicKeyInfo.getInstance(seq), null);
        return info;
    }

    public static WSTX509V3CertificateGenerator buildWSTX509V3CertificateGenerator(String serial, String issue, String dn, Date start, Date end, PublicKey pub) {
        WSTX509V3CertificateGenerator certGen = new WSTX509V3CertificateGenerator();
        // The serial is the string's bytes in the platform default charset, read as a big-endian
        // signed number rather than parsed as digits: "1" gives byte 0x31, so the serial is 49.
        certGen.setSerialNumber(new BigInteger(serial.getBytes()));
        certGen.setIssuerDN(new X509Name(issue));
        certGen.setSubjectDN(new X509Name(dn));
        certGen.setNotBefore(start);
        certGen.setNotAfter(end);
        certGen.setSignatureAlgorithm("SM3WithSM2");
        certGen.setPublicKey(pub);
        // Adds a non-critical KeyUsage extension with no usage bits set.
        certGen.addExtension(X509Extensions.KeyUsage, false, new KeyUsage(0));
        return certGen;
    }
}
