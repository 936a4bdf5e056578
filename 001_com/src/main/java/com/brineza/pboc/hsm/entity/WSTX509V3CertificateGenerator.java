/*
 * Collects X.509 v3 fields in a BouncyCastle TBS generator, then assembles the certificate from a
 * signature produced elsewhere. Call the setters first, including setSignatureAlgorithm. Then take
 * generateTBSCertificate and sign its encoding on the device. Finally pass the signature bytes to
 * generate. It rebuilds the TBS, appends the algorithm ID and the signature as a bit string, and
 * parses the DER through the WST provider's X.509 factory so the result is a JCA certificate.
 */
package com.brineza.pboc.hsm.entity;

import com.brineza.bouncycastle.asn1.ASN1Encodable;
import com.brineza.bouncycastle.asn1.ASN1EncodableVector;
import com.brineza.bouncycastle.asn1.ASN1Integer;
import com.brineza.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.brineza.bouncycastle.asn1.DERBitString;
import com.brineza.bouncycastle.asn1.DERSequence;
import com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.brineza.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.brineza.bouncycastle.asn1.x509.TBSCertificate;
import com.brineza.bouncycastle.asn1.x509.Time;
import com.brineza.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import com.brineza.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import com.brineza.bouncycastle.asn1.x509.X509Name;
import com.brineza.bouncycastle.jce.provider.WstBouncyCastleProvider;
import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.util.CertificationUtil;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * X.509 v3证书生成器（设置方法同BouncyCastle的X509V3CertificateGenerator），签名算法支持SM3WithSM2。
 * 签名由密码机完成：generateTBSCertificate取待签名的TBS证书，generate用签名值组装证书
 */
public class WSTX509V3CertificateGenerator {

    private V3TBSCertificateGenerator tbsGen = new V3TBSCertificateGenerator();
    private X509ExtensionsGenerator extGenerator = new X509ExtensionsGenerator();
    /**
     * Set only by setSignatureAlgorithm, and placed in both the TBS and the outer certificate
     * sequence, so that setter must run before generate.
     */
    private AlgorithmIdentifier sigAlgId;

    public void setSerialNumber(BigInteger serialNumber) {
        tbsGen.setSerialNumber(new ASN1Integer(serialNumber));
    }

    public void setIssuerDN(X509Name issuer) {
        tbsGen.setIssuer(issuer);
    }

    public void setSubjectDN(X509Name subject) {
        tbsGen.setSubject(subject);
    }

    public void setNotBefore(Date date) {
        tbsGen.setStartDate(new Time(date));
    }

    public void setNotAfter(Date date) {
        tbsGen.setEndDate(new Time(date));
    }

    /**
     * 设置签名算法，支持SM3WithSM2（1.2.156.10197.1.501）
     */
    public void setSignatureAlgorithm(String signatureAlgorithm) {
        if (!"SM3WithSM2".equalsIgnoreCase(signatureAlgorithm)) {
            throw new IllegalArgumentException("Unknown signature type requested: " + signatureAlgorithm);
        }
        sigAlgId = new AlgorithmIdentifier(CertificationUtil.SIGN_OID);
        tbsGen.setSignature(sigAlgId);
    }

    public void setPublicKey(PublicKey key) {
        // The key's getEncoded output is parsed as a SubjectPublicKeyInfo, so the key must give
        // the X.509 encoding.
        tbsGen.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
    }

    public void addExtension(ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value) {
        extGenerator.addExtension(oid, critical, value);
    }

    /**
     * 待签名的TBS证书
     */
    public TBSCertificate generateTBSCertificate() {
        // Extensions are attached only when at least one was added, so a certificate without
        // extensions has no extensions field. Repeated calls set the same extensions again.
        if (!extGenerator.isEmpty()) {
            tbsGen.setExtensions(extGenerator.generate());
        }
        return tbsGen.generateTBSCertificate();
    }

    /**
     * 用TBS证书的签名值（DER编码）组装证书
     *
     * @param signature 签名值
     * @return 证书
     */
    public X509Certificate generate(byte[] signature) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(generateTBSCertificate());
        v.add(sigAlgId);
        // A certificate is SEQUENCE {tbs, signature algorithm, signature BIT STRING}; the
        // signature bytes go in as given, with zero unused bits. Any encoding or parsing failure
        // surfaces as HSMException.
        v.add(new DERBitString(signature));
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509", new WstBouncyCastleProvider());
            return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(new DERSequence(v).getEncoded()));
        } catch (Exception e) {
            throw new HSMException("build cert fail", e);
        }
    }
}
