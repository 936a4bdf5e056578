/*
 * Creates one SM2 key pair and a self-signed certificate for it, then checks that every SM2PKUtil
 * route to the public key gives the same DER: from certificate bytes, a certificate file, 64-byte
 * x|y, the 65-byte point and the 68-byte structure. It also checks the failure cases.
 */
package com.brineza.pboc.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.Arrays;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SM2PKUtil: an SM2 public key from its bytes, from a certificate file and from certificate bytes. */
public class SM2PKUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void publicKeyFromBytesAndFromCertificate() throws Exception {
        AsymmetricCipherKeyPair pair = CertificationUtilTest.sm2KeyPair();
        byte[] point = CertificationUtilTest.point(pair);
        byte[] xy = Arrays.copyOfRange(point, 1, 65);
        PublicKey key = SM2PKUtil.buildPublicKey(point);
        byte[] cert = CertificationUtilTest.certificate("CN=CA", pair, "CN=CA", key).getEncoded();
        File file = tmp.newFile("sm2.cer");
        Files.write(file.toPath(), cert);

        // the certificate's key is the standard 91-byte SubjectPublicKeyInfo, x and y at 27 and 59
        PublicKey fromCert = SM2PKUtil.getPublicKeyForCer(cert);
        assertEquals(91, fromCert.getEncoded().length);
        assertArrayEquals(xy, Arrays.copyOfRange(fromCert.getEncoded(), 27, 91));
        assertArrayEquals(fromCert.getEncoded(), key.getEncoded());
        assertArrayEquals(key.getEncoded(), SM2PKUtil.getPublicKeyForCer(file.getPath()).getEncoded());
        assertArrayEquals(key.getEncoded(), SM2PKUtil.buildPublicKey(xy).getEncoded());
        // SM2PublicKey2Bytes gives the structure with header {0, 1, 0, 0}, which buildPublicKey
        // also accepts.
        byte[] ref = SM2PKUtil.SM2PublicKey2Bytes(fromCert);
        assertArrayEquals(new byte[] {0, 1, 0, 0}, Arrays.copyOf(ref, 4));
        assertArrayEquals(key.getEncoded(), SM2PKUtil.buildPublicKey(ref).getEncoded());
        // decodePublicKeyDer here returns only the 64 bytes x|y.
        assertArrayEquals(xy, SM2PKUtil.decodePublicKeyDer(fromCert.getEncoded()));

        // A missing file yields null, while bytes that are not a certificate, such as x|y, throw
        // IllegalArgumentException.
        assertNull(SM2PKUtil.getPublicKeyForCer(new File(tmp.getRoot(), "none.cer").getPath()));
        try {
            SM2PKUtil.getPublicKeyForCer(xy);
            fail("parsed a certificate out of a public key");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // buildPublicKey takes 64, 65 and 68 bytes as shown above, but 66 bytes must throw
            // IllegalArgumentException.
            SM2PKUtil.buildPublicKey(Arrays.copyOf(point, 66));
            fail("took a 66-byte public key");
        } catch (IllegalArgumentException expected) {
        }
    }
}
