/*
 * Tests CertificationUtil by generating SM2 key pairs on the sm2p256v1 curve, building a
 * certification request info and two certificates, then checking their fields and signatures.
 * sm2KeyPair and point feed SM2PKUtil.buildPublicKey, which turns the 65-byte point into a JDK
 * PublicKey, and certificate signs through the generator that CertificationUtil returns. The other
 * test classes in this package reuse these static helpers, so changing their signatures or outputs
 * affects those tests too.
 */
package com.brineza.pboc.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.brineza.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import com.brineza.bouncycastle.asn1.x500.X500Name;
import com.brineza.pboc.hsm.entity.WSTX509V3CertificateGenerator;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

/** CertificationUtil: requests and SM3WithSM2 certificates of SM2 keys, signed here with a key the test holds. */
public class CertificationUtilTest {

    /**
     * Both bounds are whole seconds (4000000000000 ms is 4000000000 s), so the millisecond Date
     * read back from the certificate can equal NOT_AFTER exactly.
     */
    static final Date NOT_BEFORE = new Date(1700000000000L);
    static final Date NOT_AFTER = new Date(4000000000000L);

    /** A new SM2 key pair. */
    static AsymmetricCipherKeyPair sm2KeyPair() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1")), new SecureRandom()));
        return generator.generateKeyPair();
    }

    /** The public key 04|x|y. */
    static byte[] point(AsymmetricCipherKeyPair pair) {
        // The uncompressed form is 65 bytes for this 256-bit curve: one prefix byte and then 32
        // bytes each of x and y, which is why callers slice 1 to 65 to get x|y.
        return ((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false);
    }

    /** A certificate of subjectKey that issuer signs (SM3 with the default user id, DER signature). */
    static X509Certificate certificate(String issuerDn, AsymmetricCipherKeyPair issuer, String subjectDn, PublicKey subjectKey) throws Exception {
        WSTX509V3CertificateGenerator generator = CertificationUtil.buildWSTX509V3CertificateGenerator(
                "1001", issuerDn, subjectDn, NOT_BEFORE, NOT_AFTER, subjectKey);
        // The signature must cover exactly these TBS bytes, so they are encoded from the same
        // generator whose generate then attaches the signature; the serial is always the string
        // "1001".
        byte[] tbs = generator.generateTBSCertificate().getEncoded();
        SM2Signer signer = new SM2Signer();
        signer.init(true, issuer.getPrivate());
        signer.update(tbs, 0, tbs.length);
        return generator.generate(signer.generateSignature());
    }

    @Test
    public void buildsRequestInfoAndSm3WithSm2Certificates() throws Exception {
        AsymmetricCipherKeyPair ca = sm2KeyPair();
        PublicKey caKey = SM2PKUtil.buildPublicKey(point(ca));
        PublicKey userKey = SM2PKUtil.buildPublicKey(point(sm2KeyPair()));

        CertificationRequestInfo info = CertificationUtil.buildCertificationRequestInfo("CN=Alice,O=Brineza,C=CN", userKey);
        assertEquals("CN=Alice,O=Brineza,C=CN", info.getSubject().toString());
        assertArrayEquals(userKey.getEncoded(), info.getSubjectPublicKeyInfo().getEncoded());

        X509Certificate root = certificate("CN=Test CA,C=CN", ca, "CN=Test CA,C=CN", caKey);
        X509Certificate user = certificate("CN=Test CA,C=CN", ca, "CN=Alice,O=Brineza,C=CN", userKey);
        assertEquals("1.2.156.10197.1.501", user.getSigAlgOID());
        // The serial is the ASCII bytes of "1001" read as a big-endian integer, 0x31303031 =
        // 825241649, not the decimal 1001.
        assertEquals(new BigInteger("1001".getBytes()), user.getSerialNumber());
        assertEquals("CN=Test CA,C=CN", X500Name.getInstance(user.getIssuerX500Principal().getEncoded()).toString());
        assertEquals("CN=Alice,O=Brineza,C=CN", X500Name.getInstance(user.getSubjectX500Principal().getEncoded()).toString());
        assertEquals(NOT_AFTER, user.getNotAfter());
        assertNotNull(user.getKeyUsage());
        assertArrayEquals(userKey.getEncoded(), user.getPublicKey().getEncoded());

        // Passing the provider to verify means none has to be registered; the first call must pass
        // with the CA key, and the second must throw SignatureException with the user's own key.
        user.verify(root.getPublicKey(), new BouncyCastleProvider());
        try {
            user.verify(user.getPublicKey(), new BouncyCastleProvider());
            fail("verified with a key that did not sign");
        } catch (SignatureException expected) {
        }
    }
}
