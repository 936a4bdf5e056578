/*
 * Checks the SM2 certificate functions of HSMWSTApiServiceImp through the client inherited from
 * HsmStandIn, where each integer argument picks an HSM key pair by index. The first test builds a
 * certificate request, a self-signed root and a user certificate, then checks their signatures
 * with Bouncy Castle's own SM3withSM2 verifier as well as through the service. The other tests
 * check signing against a certificate, reading a public key from five byte layouts, and a PKCS#7
 * signed-and-enveloped message passed through a temporary file. Each test makes its own root
 * certificate, so tests share nothing but the service instance and the inherited client.
 */
package com.brineza.pboc.service.imp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brineza.bouncycastle.asn1.ASN1Encoding;
import com.brineza.bouncycastle.asn1.pkcs.CertificationRequest;
import com.brineza.bouncycastle.asn1.x500.X500Name;
import com.brineza.pboc.service.HsmStandIn;
import com.brineza.pboc.util.P7EnvelopedDataUtils;
import com.brineza.pboc.util.PropertyUtils;
import com.brineza.pboc.util.SM2PKUtil;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Certificate requests, certificates and PKCS#7 envelopes of HSMWSTApiServiceImp, signed by the HSM stand-in. */
public class HSMWSTApiServiceCertTest extends HsmStandIn {

    /**
     * Every certificate made in this class gets this same validity window, so a child's dates
     * never fall outside its issuer's.
     */
    private static final Date NOT_BEFORE = new Date(1700000000000L);
    private static final Date NOT_AFTER = new Date(4000000000000L);
    /**
     * Used as both subject and issuer of the self-signed roots, and compared as a string with what
     * dn() prints, so it must be written in the form X500Name prints.
     */
    private static final String ROOT_DN = "CN=Root CA,O=Brineza,C=CN";

    /**
     * JUnit makes a new test object for each test method, so each test gets a fresh service
     * instance.
     */
    private final HSMWSTApiServiceImp imp = new HSMWSTApiServiceImp();

    /**
     * Gives each test a new directory that JUnit deletes afterwards; only the envelope test uses
     * it, because p7EnvelopDecVerify reads its input from a file path.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Re-parses the principal's DER encoding into Bouncy Castle's X500Name, so the DN prints the
     * way X500Name renders it and can be compared with the DN strings given to the service.
     */
    private static String dn(javax.security.auth.x500.X500Principal principal) {
        return X500Name.getInstance(principal.getEncoded()).toString();
    }

    @Test
    public void requestRootCertificateAndCertificateVerifyWithTheirCa() throws Exception {
        CertificationRequest request = imp.generateSm2CertRequest(12, "user", "CN=User,O=Brineza,C=CN", client);
        PublicKey userKey = imp.hsmSM2GetPublicKey(12, client);
        // The request must carry the public key of HSM index 12 byte for byte, so it was built for
        // the same key pair that signs it.
        assertArrayEquals(userKey.getEncoded(), request.getCertificationRequestInfo().getSubjectPublicKeyInfo().getEncoded());
        // The request signature is checked outside the service: the key is re-parsed by Bouncy
        // Castle's EC KeyFactory so that Bouncy Castle's SM3withSM2 verifier accepts it, whatever
        // provider made userKey.
        Signature sm3WithSm2 = Signature.getInstance("SM3withSM2", new BouncyCastleProvider());
        sm3WithSm2.initVerify(KeyFactory.getInstance("EC", new BouncyCastleProvider()).generatePublic(new X509EncodedKeySpec(userKey.getEncoded())));
        // The signed content is the DER encoding of CertificationRequestInfo; any other encoding
        // of it would give different bytes and fail the check.
        sm3WithSm2.update(request.getCertificationRequestInfo().getEncoded(ASN1Encoding.DER));
        assertTrue(sm3WithSm2.verify(request.getSignature().getBytes()));

        X509Certificate root = imp.generateSm2RootCert(11, "ca", NOT_BEFORE, NOT_AFTER, ROOT_DN, ROOT_DN, client);
        // verify throws on a bad signature, so reaching the next line means the root is signed by
        // its own key.
        root.verify(root.getPublicKey(), new BouncyCastleProvider());
        assertArrayEquals(imp.hsmSM2GetPublicKey(11, client).getEncoded(), root.getPublicKey().getEncoded());
        assertEquals(ROOT_DN, dn(root.getSubjectX500Principal()));

        // The overload without a serial argument; key 11 signs and the root supplies the issuer
        // name.
        X509Certificate cert = imp.generateSm2Cert(11, root, request, NOT_BEFORE, NOT_AFTER, client);
        cert.verify(root.getPublicKey(), new BouncyCastleProvider());
        assertEquals(root.getSubjectX500Principal(), cert.getIssuerX500Principal());
        assertEquals("CN=User,O=Brineza,C=CN", dn(cert.getSubjectX500Principal()));
        assertArrayEquals(userKey.getEncoded(), cert.getPublicKey().getEncoded());
        // With a serial string, the serial number is the string's bytes read as a positive
        // integer: "42" is the bytes 0x34 0x32, which gives 0x3432 = 13362.
        assertEquals(new BigInteger("42".getBytes()),
                imp.generateSm2Cert(11, root, "42", request, NOT_BEFORE, NOT_AFTER, client).getSerialNumber());

        // A second overload with its arguments in another order (subject DN before the dates,
        // serial "4711", then issuer DN), signed with key 13, so otherRoot has the same DN as root
        // but a different key.
        X509Certificate otherRoot = imp.generateSm2RootCert(13, "ca", ROOT_DN, NOT_BEFORE, NOT_AFTER, "4711", ROOT_DN, client);
        assertEquals(new BigInteger("4711".getBytes()), otherRoot.getSerialNumber());
        assertTrue(imp.verifyCert(cert, root, client));
        assertTrue(imp.verifyCert(root, root, client));
        // Because otherRoot shares the issuer DN, this fails only if verifyCert checks the
        // signature with the issuer's key and does not just match names.
        assertFalse(imp.verifyCert(cert, otherRoot, client));
    }

    @Test
    public void certificateKeyVerifiesMessageThenSignature() throws Exception {
        X509Certificate root = imp.generateSm2RootCert(11, "ca", NOT_BEFORE, NOT_AFTER, ROOT_DN, ROOT_DN, client);
        byte[] hash = new byte[32];
        // Signs 32 zero bytes with the private key of index 11, given "wst" and the PIN
        // "11111111".
        byte[] signature = imp.hsmSM2InternalSign("wst", 11, hash, "11111111", client);
        assertTrue(imp.hsmSM2ExternalVerifyByCert(root.getEncoded(), hash, signature, client));
        // Changing a single bit of the signed value must make the check by certificate fail.
        hash[0] ^= 1;
        assertFalse(imp.hsmSM2ExternalVerifyByCert(root.getEncoded(), hash, signature, client));
    }

    @Test
    public void publicKeyFromRawKeyDerKeyOrCertificate() throws Exception {
        X509Certificate root = imp.generateSm2RootCert(11, "ca", NOT_BEFORE, NOT_AFTER, ROOT_DN, ROOT_DN, client);
        byte[] spki = root.getPublicKey().getEncoded();
        byte[] ref = SM2PKUtil.SM2PublicKey2Bytes(root.getPublicKey());
        // The last 65 bytes of the SubjectPublicKeyInfo are the bare point from the end of its BIT
        // STRING.
        byte[] point = Arrays.copyOfRange(spki, spki.length - 65, spki.length);
        // Five inputs: the SM2PKUtil reference form, the 64 bytes that follow its first four
        // bytes, the bare point, the DER key and the whole certificate. Both methods must return
        // the same DER key for every one of them.
        for (byte[] b : new byte[][] {ref, Arrays.copyOfRange(ref, 4, 68), point, spki, root.getEncoded()}) {
            assertArrayEquals(spki, imp.getPublicKeyFromPKByteArray(b, 0).getEncoded());
            assertArrayEquals(spki, imp.getSubjectPublicKeyFromPKByteArray(b, 0).getEncoded());
        }
        // An RSA key must come back equal to itself, so a DER key that is not SM2 is passed
        // through and not read as an SM2 point.
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        PublicKey rsaKey = rsa.generateKeyPair().getPublic();
        assertEquals(rsaKey, imp.getPublicKeyFromPKByteArray(rsaKey.getEncoded(), 0));
    }

    @Test
    public void envelopeSignedAndEncryptedOnTheHsmOpensAndVerifies() throws Exception {
        // Read before any P7EnvelopedDataUtils call in this test.
        PropertyUtils.readProperties("src/main/resources/conf/hsminfo0901.properties");
        // One self-signed certificate of key 21 serves as both the signer's and the recipient's
        // certificate.
        byte[] cert = imp.generateSm2RootCert(21, "p7", NOT_BEFORE, NOT_AFTER, "CN=P7", "CN=P7", client).getEncoded();
        // Longer than a single 16-byte SM4 block, so the envelope encrypts more than one block.
        byte[] data = "PKCS#7 envelope content, longer than one SM4 block".getBytes();
        File file = tmp.newFile("envelope.p7");
        // The envelope goes through a file because p7EnvelopDecVerify takes a path; decrypting and
        // verifying with key 21 must give the data back unchanged.
        Files.write(file.toPath(), P7EnvelopedDataUtils.p7EnvelopSignEnc(cert, cert, 21, data, client));
        assertArrayEquals(data, P7EnvelopedDataUtils.p7EnvelopDecVerify(file.getPath(), 21, client));

        // signed with the key of index 22 under the certificate of index 21
        Files.write(file.toPath(), P7EnvelopedDataUtils.p7EnvelopSignEnc(cert, cert, 22, data, client));
        // Files.write has replaced the first envelope, so this reads the envelope whose signature
        // does not match the certificate.
        try {
            P7EnvelopedDataUtils.p7EnvelopDecVerify(file.getPath(), 21, client);
            fail("verified a signature of another key");
        } catch (RuntimeException expected) {
            // The failure must arrive as a RuntimeException whose message contains "verify sign
            // fail", and not as wrong plaintext.
            assertTrue(expected.getMessage(), expected.getMessage().contains("verify sign fail"));
        }
    }
}
