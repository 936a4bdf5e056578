/*
 * Drives the SM2 methods of HSMWSTApiServiceImp over the inherited client connection and checks
 * each result with the service's own inverse call or with local Bouncy Castle code. sm2Verify
 * checks a signature from the public key, user id and message. sm4 makes or opens ciphers under a
 * session key. publicKeyOf turns a private scalar into the 68-byte public key layout the HSM
 * returns. SerHsmApiServiceSm2Test also calls all three statically. Several tests flip one bit in
 * a signature, hash or message after a passing check, to show that the check then fails.
 */
package com.brineza.pboc.service.imp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brineza.pboc.hsm.entity.KeyPairs;
import com.brineza.pboc.hsm.entity.Sm2KeyPairs;
import com.brineza.pboc.hsm.constants.KeyTypeEnum;
import com.brineza.pboc.service.HsmStandIn;
import com.brineza.pboc.util.CommonUtil;
import com.brineza.pboc.util.SM2PKUtil;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

/** The SM2 jobs of HSMWSTApiServiceImp against the HSM stand-in. */
public class HSMWSTApiServiceSm2Test extends HsmStandIn {

    /**
     * The sm2p256v1 curve parameters. They are used both to decode public key points for
     * verification and to multiply the generator in publicKeyOf.
     */
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    /**
     * The 16-byte user id that enters the SM2 Z value. Hashing and verifying must use the same id,
     * or a valid signature fails.
     */
    private static final byte[] USER_ID = "1234567812345678".getBytes();
    private static final byte[] DATA = "message to the HSM".getBytes();

    /**
     * JUnit 4 builds a new test instance for each test method, so each test gets its own service
     * object.
     */
    private final HSMWSTApiServiceImp imp = new HSMWSTApiServiceImp();

    /** Verifies r|s over the message with SM3, the user id and the public key, as GM/T 0003 does. */
    static boolean sm2Verify(byte[] pk, byte[] id, byte[] message, byte[] signature) {
        // PlainDSAEncoding makes the signer read the signature as raw r followed by s, 64 bytes in
        // all, rather than as a DER sequence.
        SM2Signer verifier = new SM2Signer(PlainDSAEncoding.INSTANCE);
        ECDomainParameters domain = new ECDomainParameters(SM2);
        // Rebuilds an uncompressed point 0x04|X|Y from the last 64 bytes of pk. The method
        // therefore accepts a bare 64-byte X|Y, a 65-byte encoding, or the 68-byte layout with its
        // 4-byte header.
        byte[] point = new byte[65];
        point[0] = 4;
        System.arraycopy(pk, pk.length - 64, point, 1, 64);
        // false selects verify mode. Wrapping the key in ParametersWithID makes the signer derive
        // Z from id and this public key before it hashes the message.
        verifier.init(false, new ParametersWithID(new ECPublicKeyParameters(SM2.getCurve().decodePoint(point), domain), id));
        verifier.update(message, 0, message.length);
        return verifier.verifySignature(signature);
    }

    /**
     * Runs SM4 in ECB mode with the named padding through a fresh BouncyCastleProvider instance,
     * so no provider needs registering. mode is Cipher.ENCRYPT_MODE or DECRYPT_MODE, and with
     * NoPadding the data must be a multiple of 16 bytes.
     */
    static byte[] sm4(int mode, byte[] key, byte[] data, String padding) throws Exception {
        Cipher cipher = Cipher.getInstance("SM4/ECB/" + padding, new BouncyCastleProvider());
        cipher.init(mode, new SecretKeySpec(key, "SM4"));
        return cipher.doFinal(data);
    }

    /** The public key bits(4) x y of d. */
    static byte[] publicKeyOf(byte[] d, int bits) {
        // Multiplies the generator by d, read as an unsigned big-endian number. The uncompressed
        // encoding is 65 bytes: 0x04, then X and Y.
        byte[] point = SM2.getG().multiply(new BigInteger(1, d)).normalize().getEncoded(false);
        byte[] ref = new byte[68];
        // Only byte 2 of the 4-byte header is set. For 256, 256 >> 8 = 1, so the header reads 00
        // 00 01 00, which is 256 big-endian. This holds only for bit sizes whose low byte is zero.
        ref[2] = (byte) (bits >> 8);
        // Skips the 0x04 prefix and places X|Y at bytes 4 to 67.
        System.arraycopy(point, 1, ref, 4, 64);
        return ref;
    }

    @Test
    public void externalKeyPairsSignAndVerify() {
        // A fixed 32-byte value, the length of an SM3 hash, is what gets signed and verified here.
        byte[] e = new byte[32];
        Arrays.fill(e, (byte) 7);

        // The no-argument overload returns an Sm2KeyPairs. Its public key is the 68-byte layout,
        // and its getPrivateKeyByLmk value is what the external sign and decrypt methods take.
        Sm2KeyPairs raw = imp.hsmSM2GenerateKeyPair(client);
        assertEquals(68, raw.getPublicKey().length);
        byte[] signature = imp.hsmSM2ExternalSign(raw.getPrivateKeyByLmk(), e, client);
        assertTrue(imp.hsmSM2ExternalVerify(raw.getPublicKey(), e, signature, client));
        // Cloning keeps the valid signature intact. One flipped bit in byte 10 must make
        // verification return false rather than throw.
        byte[] changed = signature.clone();
        changed[10] ^= 1;
        assertFalse(imp.hsmSM2ExternalVerify(raw.getPublicKey(), e, changed, client));

        // The (256, 6) overload returns the KeyPairs type instead. That type goes with the
        // overloads that take the "wst" string first.
        KeyPairs pair = imp.hsmSM2GenerateKeyPair(256, 6, client);
        signature = imp.hsmSM2ExternalSign("wst", pair.getPrikey(), e, client);
        // signature before data, as P7EnvelopedDataUtils passes them
        assertTrue(imp.hsmSM2ExternalVerify("wst", pair.getPubkey(), signature, e, client));
        // The signature itself is still valid, so only the changed first byte of the data can make
        // this check fail.
        e[0] ^= 1;
        assertFalse(imp.hsmSM2ExternalVerify("wst", pair.getPubkey(), signature, e, client));
    }

    @Test
    public void externalVerifyExTakesMessageThenSignature() {
        // hsmSM2ExternalVerifyEx takes its arguments as message, signature, public key. The "wst"
        // overload instead takes the public key first and the signature before the data.
        KeyPairs pair = imp.hsmSM2GenerateKeyPair(256, 6, client);
        byte[] e = new byte[32];
        byte[] signature = imp.hsmSM2ExternalSign("wst", pair.getPrikey(), e, client);
        assertTrue(imp.hsmSM2ExternalVerifyEx(e, signature, pair.getPubkey(), client));
        e[0] ^= 1;
        assertFalse(imp.hsmSM2ExternalVerifyEx(e, signature, pair.getPubkey(), client));
    }

    @Test
    public void privateKeyUnderSessionKeySignsAndDecrypts() throws Exception {
        // A fixed 16-byte session key is kept locally so the test can encrypt with it. It is also
        // loaded into the HSM and used through the returned handle.
        byte[] sessionKey = new byte[16];
        Arrays.fill(sessionKey, (byte) 0x6B);
        byte[] handle = imp.hsmImportKey(sessionKey, client);
        Sm2KeyPairs raw = imp.hsmSM2GenerateKeyPair(client);
        byte[] sk = raw.getPrivateKeyByLmk();
        // The last 32 bytes of the LMK-protected private key are encrypted under the session key
        // with SM4-ECB and no padding, which is two whole blocks. The HSM takes this cipher as the
        // private key.
        byte[] skCipher = sm4(Cipher.ENCRYPT_MODE, sessionKey, Arrays.copyOfRange(sk, sk.length - 32, sk.length), "NoPadding");

        byte[] e = new byte[32];
        // 0x401 is the id the other test classes name SM4_ECB, which matches the local encryption
        // above.
        byte[] signature = imp.hsmSm2SignByExternalPriCipher(skCipher, 0, 0x401, handle, e, client);
        assertTrue(imp.hsmSM2ExternalVerify(raw.getPublicKey(), e, signature, client));
        // The external encryption result goes through CommonUtil.SM2CipherGBtoWST before this
        // decryption method takes it. KeyStorageJobsTest converts the other way with
        // SM2CipherWSTtoGB.
        byte[] cipher = CommonUtil.SM2CipherGBtoWST(imp.hsmSM2ExternalPublicKeyEnc(raw.getPublicKey(), DATA, client));
        assertArrayEquals(DATA, imp.hsmSm2DecryptByExternalPriCipher(skCipher, 0, 0x401, handle, cipher, client));
    }

    @Test
    public void internalKeySignsTheSm3HashWithUserId() {
        PublicKey publicKey = imp.hsmSM2GetPublicKey(3, client);
        // sm2Verify below recomputes the hash itself from USER_ID and DATA. Its success therefore
        // shows that hsmHash(2, ...) produced the same value.
        byte[] hash = imp.hsmHash(2, 0, publicKey, USER_ID, DATA, client);
        byte[] signature = imp.hsmSM2InternalSign("wst", 3, hash, "11111111", client);

        // The public key reference ends in X|Y, which is all that sm2Verify reads.
        assertTrue(sm2Verify(imp.hsmSm2GetPublicKeyRef(3, client), USER_ID, DATA, signature));
        assertTrue(imp.hsmSM2InternalVerify("wst", 3, hash, signature, client));
        hash[0] ^= 1;
        assertFalse(imp.hsmSM2InternalVerify("wst", 3, hash, signature, client));
    }

    @Test
    public void encryptAndDecryptInternallyAndExternally() {
        PublicKey publicKey = imp.hsmSM2GetPublicKey(4, client);
        // the P7 envelope: external public key encryption, internal decryption under the access right
        byte[] cipher = imp.hsmSM2ExternalPublicKeyEnc("wst", publicKey, DATA, client);
        // Internal decryption at index 4 needs the access right, granted with the key's password.
        // The right is released once decryption is done.
        assertTrue(imp.hsmGetPrivateKeyAccessRight(4, "11111111", client));
        assertArrayEquals(DATA, imp.hsmSM2InternalPrivateKeyDec(4, "wst", cipher, client));
        assertTrue(imp.hsmReleasePrivateKeyAccessRight(4, client));

        // Both external key pair families are checked: KeyPairs with the "wst" overloads, and
        // Sm2KeyPairs with the raw-array overloads.
        KeyPairs pair = imp.hsmSM2GenerateKeyPair(256, 6, client);
        cipher = imp.hsmSM2ExternalPublicKeyEnc("wst", pair.getPubkey(), DATA, client);
        assertArrayEquals(DATA, imp.hsmSM2ExternalPrivateKeyDec("wst", pair.getPrikey(), cipher, client));
        Sm2KeyPairs raw = imp.hsmSM2GenerateKeyPair(client);
        cipher = imp.hsmSM2ExternalPublicKeyEnc(raw.getPublicKey(), DATA, client);
        assertArrayEquals(DATA, imp.hsmSM2ExternalPrivateKeyDec(raw.getPrivateKeyByLmk(), cipher, client));

        // the digital envelope moves from the internal key to the external one
        cipher = imp.hsmSM2InternalPublicKeyEnc(4, DATA, client);
        // The cipher made under index 4's public key is replaced by one under the external public
        // key. Successful decryption with the external private key is what shows the envelope
        // moved.
        cipher = imp.hsmSM2ExchangeDigitEnvelope(4, 6, pair.getPubkey(), cipher, client);
        assertArrayEquals(DATA, imp.hsmSM2ExternalPrivateKeyDec("wst", pair.getPrikey(), cipher, client));
    }

    @Test
    public void keyPairUnderSessionKeyAndAccessRight() throws Exception {
        byte[] sessionKey = new byte[16];
        Arrays.fill(sessionKey, (byte) 0x5A);
        byte[] handle = imp.hsmImportKey(sessionKey, client);

        // Generates the pair at index 10 with password "12345678" and returns four arrays. Element
        // 0 is the public key under the session key, 1 the plain public key, 2 the private scalar
        // under the session key, and 3 a 32-byte value that is only length-checked.
        List<byte[]> generated = imp.hsmSM2GenerateKeyPair(10, "12345678", handle, 0x401, 5, client);
        byte[] pk = generated.get(1);
        assertArrayEquals(imp.hsmSm2GetPublicKeyRef(10, client), pk);
        // The 68-byte public key comes back padded to 80 bytes (five 16-byte blocks), and
        // PKCS5Padding strips the 12 pad bytes again.
        assertArrayEquals(pk, sm4(Cipher.DECRYPT_MODE, sessionKey, generated.get(0), "PKCS5Padding"));
        // Decrypting element 2 gives the private scalar. Deriving its public key locally and
        // matching element 1 ties the two together.
        assertArrayEquals(pk, publicKeyOf(sm4(Cipher.DECRYPT_MODE, sessionKey, generated.get(2), "PKCS5Padding"), 256));
        assertEquals(32, generated.get(3).length);

        // The access right follows the password set at generation: "11111111" is refused and
        // "12345678" is granted, in both the plain and the key-type overloads.
        assertFalse(imp.hsmGetPrivateKeyAccessRight(10, "11111111", client));
        assertTrue(imp.hsmGetPrivateKeyAccessRight(10, "12345678", client));
        assertFalse(imp.hsmGetPrivateKeyAccessRight(KeyTypeEnum.HSM_KEY_TYPE_ECC.getValue(), 10, "87654321", client));
        assertTrue(imp.hsmGetPrivateKeyAccessRight(KeyTypeEnum.HSM_KEY_TYPE_ECC.getValue(), 10, "12345678", client));
        assertTrue(imp.hsmReleasePrivateKeyAccessRight(KeyTypeEnum.HSM_KEY_TYPE_ECC.getValue(), 10, client));
    }

    @Test
    public void keyAgreementGivesBothSidesOneKey() {
        byte[] idA = "ALICE123".getBytes(), idB = "BOB45678".getBytes();
        // Agreement runs in three steps. The sponsor makes its data with idA. The responder takes
        // the sponsor's elements 1 and 2 as public keys and returns its own data plus a key. The
        // sponsor then finishes with its element 0 and the responder's public keys.
        List<Object> sponsor = imp.hsmSM2GenerateAgreementData(128, 5, idA, client);
        List<Object> responder = imp.hsmSM2GenerateAgreementDataAndKey(6, 128, idA, idB,
                SM2PKUtil.buildPublicKey((byte[]) sponsor.get(1)), SM2PKUtil.buildPublicKey((byte[]) sponsor.get(2)), client);
        byte[] keyA = imp.hsmSM2GenerateKey(128, (byte[]) sponsor.get(0), idB,
                SM2PKUtil.buildPublicKey((byte[]) responder.get(1)), SM2PKUtil.buildPublicKey((byte[]) responder.get(2)), client);

        byte[] plain = new byte[32];
        // Encrypting zeros under the sponsor's key and decrypting under the responder's element 0
        // proves both hold one key. The inequality rules out a pass-through.
        byte[] cipher = imp.hsmEncrypt(keyA, 0x401, null, plain, client);
        assertFalse(Arrays.equals(plain, cipher));
        assertArrayEquals(plain, imp.hsmDecrypt((byte[]) responder.get(0), 0x401, null, cipher, client));
    }

    @Test
    public void ibkKeyPairsSignAndVerify() {
        byte[] id = new byte[32], digest = new byte[32];
        Arrays.fill(id, (byte) '1');
        Arrays.fill(digest, (byte) 9);

        // external: the private key leaves the HSM protected
        List<byte[]> pair = imp.hsmGenerateKeyPairIBK(3, 1, 0, new byte[64], id, null, client);
        // Element 0 of the list is the public key, and element 1 is the protected private key,
        // which is passed back for signing.
        byte[] signature = imp.hsmSM2ExternalSignIBK(3, pair.get(1), id, digest, client);
        // sm2Verify takes the digest as the message and id as the user id. So the HSM signed SM3
        // over Z and the digest, not the digest alone.
        assertTrue(sm2Verify(pair.get(0), id, digest, signature));
        assertTrue(imp.hsmSM2ExternalVerifyIBK(3, pair.get(0), digest, signature, id, client));
        signature[5] ^= 1;
        assertFalse(imp.hsmSM2ExternalVerifyIBK(3, pair.get(0), digest, signature, id, client));

        // internal: the key pair is stored at an index
        byte[] pk = imp.hsmGenerateKeyPairEnvelopIBK(20, 3, 1, new byte[64], id, null, client);
        signature = imp.hsmSM2InternalSignIBK(3, 20, id, digest, client);
        assertTrue(sm2Verify(pk, id, digest, signature));
        assertTrue(imp.hsmSM2InternalVerifyIBK(3, 20, digest, signature, id, client));
        digest[0] ^= 1;
        assertFalse(imp.hsmSM2InternalVerifyIBK(3, 20, digest, signature, id, client));
    }
}
