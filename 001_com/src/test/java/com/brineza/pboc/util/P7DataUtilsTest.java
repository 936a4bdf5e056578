/*
 * Builds PKCS#7 structures with P7SignDataUtils and P7EnvelopedDataUtils around a self-signed SM2
 * certificate, then reads them back with P7EnvelopedDataUtils' parsers, whose results are maps of
 * hex strings. Signed data must give back the content, signature, certificate, its serial and the
 * signer's 65-byte public point. An envelope, parsed from a file, must give back the key cipher,
 * the data cipher and the serial.
 */
package com.brineza.pboc.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.bouncycastle.asn1.x509.Certificate;

import java.io.File;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Map;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PKCS#7 signed data and envelopes with the GM/T OIDs: what P7SignDataUtils and P7EnvelopedDataUtils build, their parsers read back. */
public class P7DataUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Makes a self-signed certificate of pair with CertificationUtilTest, re-read as the ASN.1
     * Certificate the builders take.
     */
    private static Certificate certificate(AsymmetricCipherKeyPair pair) throws Exception {
        PublicKey key = SM2PKUtil.buildPublicKey(CertificationUtilTest.point(pair));
        return Certificate.getInstance(CertificationUtilTest.certificate("CN=CA,C=CN", pair, "CN=CA,C=CN", key).getEncoded());
    }

    /**
     * Parsed values are compared as strings, so this hex must use the same letter case as the
     * parser's.
     */
    private static String hex(byte[] b) {
        return ByteArrayUtil.toHexString(b);
    }

    @Test
    public void signedDataCarriesDataSignatureAndCertificate() throws Exception {
        AsymmetricCipherKeyPair pair = CertificationUtilTest.sm2KeyPair();
        Certificate cert = certificate(pair);
        byte[] plain = "signed content".getBytes();
        byte[] signature = new byte[64];
        Arrays.fill(signature, (byte) 0x5A);

        Map<String, String> parsed = P7EnvelopedDataUtils.parseASN1SignedData(P7SignDataUtils.buildP7AttachData(cert, plain, signature));
        assertArrayEquals(plain, ByteArrayUtil.hexString2Bytes(parsed.get("initData")));
        assertArrayEquals(signature, ByteArrayUtil.hexString2Bytes(parsed.get("signValue")));
        assertEquals(hex(cert.getEncoded()), parsed.get("cert"));
        // The serial goes through BigInteger.toByteArray, so a set high bit would add a leading
        // zero byte; here it is 0x31303031, giving "31303031".
        assertEquals(hex(cert.getSerialNumber().getValue().toByteArray()), parsed.get("certSn"));
        assertArrayEquals(CertificationUtilTest.point(pair), ByteArrayUtil.hexString2Bytes(parsed.get("publicKey")));
    }

    @Test
    public void envelopeCarriesKeyCipherDataCipherAndRecipient() throws Exception {
        Certificate cert = certificate(CertificationUtilTest.sm2KeyPair());
        byte[] keyCipher = new byte[180];
        Arrays.fill(keyCipher, (byte) 0x3C);
        byte[] dataCipher = new byte[48];
        Arrays.fill(dataCipher, (byte) 0xC3);
        File file = tmp.newFile("envelope.p7");
        // parseASN1EncryptData takes a file path, so the built envelope is written to a temporary
        // file first.
        Files.write(file.toPath(), P7EnvelopedDataUtils.buildP7EnvelopedData(cert, keyCipher, dataCipher));

        Map<String, String> parsed = P7EnvelopedDataUtils.parseASN1EncryptData(file.getPath());
        assertArrayEquals(keyCipher, ByteArrayUtil.hexString2Bytes(parsed.get("keyCipher")));
        assertArrayEquals(dataCipher, ByteArrayUtil.hexString2Bytes(parsed.get("dataCipher")));
        assertEquals(hex(cert.getSerialNumber().getValue().toByteArray()), parsed.get("certSn"));
    }
}
