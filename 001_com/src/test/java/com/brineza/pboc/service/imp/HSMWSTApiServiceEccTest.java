package com.brineza.pboc.service.imp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.constants.ECCCurveIdEnum;
import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.service.HsmStandIn;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.util.BigIntegers;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The ECC jobs (NIST P-256) of HSMWSTApiServiceImp against the HSM stand-in. */
public class HSMWSTApiServiceEccTest {

    /**
     * Curve id sent to the HSM; tests that compute locally use the same curve under its
     * BouncyCastle name "prime256v1".
     */
    private static final int P256 = ECCCurveIdEnum.NIST_P_256.getValue();
    private static final int INDEX = 30;
    /**
     * Password set at generation; the export calls must pass it again, and the test expects
     * another password to be refused.
     */
    private static final String PASSWORD = "12345678";
    /**
     * Local copy of the key that is imported as handle; the tests need its bytes to decrypt what
     * the HSM returns under that handle.
     */
    private static final byte[] SESSION_KEY = new byte[16];

    private static Client client;
    private static byte[] handle;
    private static List<byte[]> generated;
    private final HSMWSTApiServiceImp imp = new HSMWSTApiServiceImp();

    @BeforeClass
    public static void start() throws Exception {
        client = HsmStandIn.client();
        // The fill must come before hsmImportKey, or the handle would hold a different key from
        // the one the tests decrypt with.
        Arrays.fill(SESSION_KEY, (byte) 0x21);
        HSMWSTApiServiceImp imp = new HSMWSTApiServiceImp();
        handle = imp.hsmImportKey(SESSION_KEY, client);
        // The list it returns holds, in this order, the public key under the session key, the
        // plain public key and the private key under the session key, as the first test checks.
        generated = imp.hsmECCGenerateKeyPair(INDEX, 5, PASSWORD, handle, 0x401, P256, client);
    }

    @AfterClass
    public static void stop() throws Exception {
        HsmStandIn.release(client);
    }

    private static byte[] pk() {
        // The public key in the HSM's layout: four bytes ahead of the 32-byte X and 32-byte Y, so
        // X||Y is bytes 4 to 67.
        return generated.get(1);
    }

    @Test
    public void generatedKeyPairAndItsExport() throws Exception {
        X9ECParameters curve = ECNamedCurveTable.getByName("prime256v1");
        byte[] d = HSMWSTApiServiceSm2Test.sm4(Cipher.DECRYPT_MODE, SESSION_KEY, generated.get(2), "PKCS5Padding");
        // Recomputes Q = d·G from the decrypted private key; getEncoded(false) gives 0x04||X||Y,
        // 65 bytes.
        byte[] point = curve.getG().multiply(new BigInteger(1, d)).normalize().getEncoded(false);
        // Dropping the 0x04 prefix (bytes 1..64) and the four leading bytes of pk() leaves the two
        // 64-byte X||Y runs, which must match.
        assertArrayEquals(Arrays.copyOfRange(point, 1, 65), Arrays.copyOfRange(pk(), 4, 68));
        assertArrayEquals(pk(), HSMWSTApiServiceSm2Test.sm4(Cipher.DECRYPT_MODE, SESSION_KEY, generated.get(0), "PKCS5Padding"));

        List<byte[]> exported = imp.hsmExportEccKeyPair(handle, 0x401, INDEX, PASSWORD, client);
        // The export returns the public key in the clear at index 0 and the private key under the
        // session key at index 1.
        assertArrayEquals(pk(), exported.get(0));
        assertArrayEquals(d, HSMWSTApiServiceSm2Test.sm4(Cipher.DECRYPT_MODE, SESSION_KEY, exported.get(1), "PKCS5Padding"));
        assertArrayEquals(pk(), HSMWSTApiServiceSm2Test.sm4(Cipher.DECRYPT_MODE, SESSION_KEY,
                imp.hsmExportEccPublicKey(handle, 0x401, INDEX, PASSWORD, client), "PKCS5Padding"));
        try {
            imp.hsmExportEccPublicKey(handle, 0x401, INDEX, "11111111", client);
            fail("exported with a wrong password");
        } catch (HSMException e) {
            // expected: 口令错误
        }
    }

    @Test
    public void ecdhGivesBothSidesOneSecret() {
        // Index 1 is the 32-byte shared secret for the sender. Index 0 is what the HSM needs to
        // rebuild that secret with the private key at INDEX.
        List<byte[]> sent = imp.hsmAgreementECDHEnc(P256, pk(), client);
        assertEquals(32, sent.get(1).length);
        assertArrayEquals(sent.get(1), imp.hsmAgreementECDHDec(INDEX, sent.get(0), client));
    }

    @Test
    public void eccSignaturesAreVerified() {
        byte[] hash = new byte[32];
        Arrays.fill(hash, (byte) 3);
        // The signature made with the private key at INDEX must verify both inside, by index, and
        // outside, by the public key in the HSM's layout.
        byte[] signature = imp.hsmECCInternalSign(INDEX, P256, hash, client);
        assertTrue(imp.hsmECCInternalVerify(INDEX, P256, hash, signature, client));
        assertTrue(imp.hsmECCExternalVerify(P256, pk(), hash, signature, client));

        // an ECDSA signature made outside the HSM
        X9ECParameters curve = ECNamedCurveTable.getByName("prime256v1");
        BigInteger d = BigInteger.valueOf(123456789);
        ECDSASigner signer = new ECDSASigner();
        signer.init(true, new ECPrivateKeyParameters(d, new ECDomainParameters(curve)));
        BigInteger[] rs = signer.generateSignature(hash);
        // Signature as r||s, each left-padded to 32 unsigned big-endian bytes, 64 in all; the HSM
        // is expected to take this raw form.
        byte[] external = new byte[64];
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, rs[0]), 0, external, 0, 32);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, rs[1]), 0, external, 32, 32);
        // Passed uncompressed with its 0x04 prefix (65 bytes), unlike pk(), which has a four-byte
        // lead; the HSM accepts both.
        byte[] externalPk = curve.getG().multiply(d).normalize().getEncoded(false);
        assertTrue(imp.hsmECCExternalVerify(P256, externalPk, hash, external, client));
        // Flipping one bit of the hash must make both the outside and the inside check fail.
        hash[0] ^= 1;
        assertFalse(imp.hsmECCExternalVerify(P256, externalPk, hash, external, client));
        assertFalse(imp.hsmECCInternalVerify(INDEX, P256, hash, signature, client));
    }

    @Test
    public void externalP256SignatureIsVerifiedByTheJdk() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        byte[] hash = new byte[32];
        Arrays.fill(hash, (byte) 5);
        byte[] d = BigIntegers.asUnsignedByteArray(32, ((ECPrivateKey) pair.getPrivate()).getS());
        // NONEwithECDSAinP1363Format verifies the 32 bytes as given, without hashing, and reads
        // r||s. The HSM's output must therefore be raw 64-byte r||s over the hash itself.
        Signature jdk = Signature.getInstance("NONEwithECDSAinP1363Format");
        jdk.initVerify(pair.getPublic());
        jdk.update(hash);
        assertTrue(jdk.verify(imp.hsmECCExternalSign(P256, d, hash, client)));
    }
}
