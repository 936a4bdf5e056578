/*
 * Stand-in for the HSM: the SM9 commands. No served package does SM9, so the stand-in keeps its
 * layouts (sign master public key 128 bytes, encryption master public key 64, user sign key 64,
 * user encryption key 128, cipher C1(64) C3(32) C2, signature h(32) S(64)) and computes them with
 * SM3, HMAC-SM3 and SM4 from master secrets it keeps per KGC index (made on first use): a user's
 * key is derived from the KGC's secret and the user's ID, so the device, which knows each of its
 * KGCs, answers for a master public key and an ID as for the user key stored at a user index.
 * encType 0 enciphers C2 with the KDF's stream, 1 with SM4 ECB (PKCS#7 padding), as in SM9.
 *
 * 96/97 export a KGC's sign/encryption master public key, 90/91 give a user's sign/encryption key,
 * 9F00/9F01 the same enciphered (SM4 ECB) under a key handle, 9D imports an enveloped user key into
 * a user index, 92 encrypts for a master public key and an ID, 93 decrypts with the key of a user
 * index, 94 signs with it, 95 verifies for a master public key and an ID or for a user index, 9F02
 * wraps the key of a handle for a user, 9F03/9F04 agree on a key between two user indexes.
 * 9B (make a session key and wrap it) and 9C (unwrap one into a handle) share their opcodes with
 * the PKCS#7 commands of another version: {@link P7Commands} registers them.
 */
package stubs.hsm;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.KDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;

public class Sm9Commands {

    /** 用户存储区中无密钥, 输入数据出错, 校验失败, 算法标志错 (HSMResponseData). */
    static final int NO_KEY = 0x0C, BAD_INPUT = 0x0F, VERIFY_FAILED = 0x2D, BAD_ALGORITHM = 0x2F;

    private static final String SIGN = "SM9-SIGN", ENC = "SM9-ENC", USER = "SM9-USER", AGREEMENT = "SM9-R";
    /** The kinds SM9 keys are stored under: a KGC's master secrets and a user index's keys (D817 counts them). */
    static final String[] KINDS = {SIGN, ENC, USER};
    private static final int SIGN_MPK_LEN = 128, ENC_MPK_LEN = 64, SIGN_KEY_LEN = 64, ENC_KEY_LEN = 128;
    private static final int KGC_COUNT = 10, C1_LEN = 64, MAC_LEN = 32;

    /** The keys imported into a user index (9D): the user's ID, sign key and encryption key. */
    private static class User {
        byte[] id;
        byte[] signKey;
        byte[] encKey;
    }

    static void register(HsmStub hsm) {
        hsm.on("96", req -> Reply.ok().lv(masterPublicKey(req.keys(), SIGN, req.u16())).toBytes());
        hsm.on("97", req -> Reply.ok().lv(masterPublicKey(req.keys(), ENC, req.u16())).toBytes());
        hsm.on("90", req -> Reply.ok().lv(userKey(req, SIGN)).toBytes());
        hsm.on("91", req -> Reply.ok().lv(userKey(req, ENC)).toBytes());
        hsm.on("9F00", req -> userKeyUnderHandle(req, SIGN));
        hsm.on("9F01", req -> userKeyUnderHandle(req, ENC));
        hsm.on("9D", Sm9Commands::importUserKey);
        hsm.on("92", Sm9Commands::encrypt);
        hsm.on("93", Sm9Commands::decrypt);
        hsm.on("94", Sm9Commands::sign);
        hsm.on("95", Sm9Commands::verify);
        hsm.on("9F02", Sm9Commands::wrapKeyOfHandle);
        hsm.on("9F03", Sm9Commands::agreementData);
        hsm.on("9F04", Sm9Commands::agreementKey);
    }

    /** 90/91 kgc(2) idLen(2) id: the user's key. */
    private static byte[] userKey(Request req, String kind) {
        byte[] secret = master(req.keys(), kind, req.u16());
        return derive(kind, secret, req.lv());
    }

    /** 9F00/9F01 algId(2) handle(2) kgc(2) idLen(2) id: 0x54, len(2), the user's key enciphered under the handle (SM4 ECB). */
    static byte[] userKeyUnderHandle(Request req, String kind) {
        int algId = req.u16();
        byte[] key = handleKey(req, req.u16());
        if (algId != SymmetricCommands.SM4_ECB) {
            throw Reply.fail(BAD_ALGORITHM);
        }
        return Reply.ok().lv(sm4(true, key, userKey(req, kind), false)).toBytes();
    }

    /**
     * 9D encType(2) keyType(2) userIndex(2) importIndex(2) algId(2) idLen(2) skLen(2) pwLen(2) cipherLen(2) pkLen(2)
     * encMasterPk id sk password cipher: cipher is the SM2 cipher (WST) of an SM4 key under the SM2 key of importIndex,
     * sk the user key enciphered with it (SM4 ECB); keyType 1 imports a sign key, others an encryption key.
     */
    static byte[] importUserKey(Request req) {
        req.u16();
        int keyType = req.u16();
        int userIndex = req.u16();
        int importIndex = req.u16();
        int algId = req.u16();
        int idLen = req.u16();
        int skLen = req.u16();
        int pwLen = req.u16();
        int cipherLen = req.u16();
        req.bytes(req.u16());
        byte[] id = req.bytes(idLen);
        byte[] sk = req.bytes(skLen);
        req.bytes(pwLen);
        byte[] cipher = req.bytes(cipherLen);
        if (algId != SymmetricCommands.SM4_ECB) {
            throw Reply.fail(BAD_ALGORITHM);
        }
        byte[] symKey = Sm2Commands.decrypt((ECPrivateKeyParameters) Sm2Commands.keyPair(req.keys(), importIndex).getPrivate(), cipher);
        byte[] key = sm4(false, symKey, sk, false);
        synchronized (req.keys()) {
            User user = req.keys().get(USER, userIndex);
            if (user == null || !Arrays.equals(user.id, id)) {
                user = new User();
                user.id = id;
                req.keys().put(USER, userIndex, user);
            }
            if (keyType == 1) {
                user.signKey = key;
            } else {
                user.encKey = key;
            }
        }
        return Reply.ok().toBytes();
    }

    /** 92 encType(2) pkLen(2) encMasterPk idLen(2) dataLen(2) id data: 0x54, len(2), C1 C3 C2. */
    static byte[] encrypt(Request req) {
        int encType = req.u16();
        byte[] pk = req.lv();
        int idLen = req.u16();
        int dataLen = req.u16();
        byte[] id = req.bytes(idLen);
        byte[] data = req.bytes(dataLen);
        return Reply.ok().lv(encrypt(encKeyFor(req.keys(), pk, id), data, encType)).toBytes();
    }

    /** 93 pkLen(2) pk (64 zero bytes when none) kgc(2) userIndex(2) encType(2) cipherLen(2) cipher: 0x54, len(2), plain. */
    static byte[] decrypt(Request req) {
        int pkLen = req.u16();
        req.bytes(pkLen == 0 ? ENC_MPK_LEN : pkLen);
        req.u16();
        User user = user(req.keys(), req.u16());
        int encType = req.u16();
        byte[] cipher = req.lv();
        if (user.encKey == null) {
            throw Reply.fail(NO_KEY);
        }
        return Reply.ok().lv(decrypt(user.encKey, cipher, encType)).toBytes();
    }

    /** 94 pkLen(2) pk (128 zero bytes when none) kgc(2) userIndex(2) dataLen(2) data: 0x54, len(2), h(32) S(64). */
    static byte[] sign(Request req) {
        int pkLen = req.u16();
        req.bytes(pkLen == 0 ? SIGN_MPK_LEN : pkLen);
        req.u16();
        User user = user(req.keys(), req.u16());
        byte[] data = req.lv();
        if (user.signKey == null) {
            throw Reply.fail(NO_KEY);
        }
        // S here is w and an HMAC of w, not the SM9 curve point, so only this stub can check it.
        byte[] w = KeyCommands.random(32);
        byte[] s = concat(w, hmac(user.signKey, w));
        return Reply.ok().lv(concat(hmac(user.signKey, concat(data, w)), s)).toBytes();
    }

    /** 95 pkLen(2) signMasterPk kgc(2) userIndex(2) idLen(2) dataLen(2) sigLen(2) id data sig: 0x54 when valid (for pk and id, or for userIndex without pk). */
    static byte[] verify(Request req) {
        byte[] pk = req.lv();
        req.u16();
        int userIndex = req.u16();
        int idLen = req.u16();
        int dataLen = req.u16();
        int sigLen = req.u16();
        byte[] id = req.bytes(idLen);
        byte[] data = req.bytes(dataLen);
        byte[] sig = req.bytes(sigLen);
        // Unlike SM9, where the master public key and ID alone verify, this rebuilds the signer's
        // key from the KGC's secret, so signatures made elsewhere fail here.
        byte[] key = pk.length > 0 ? derive(SIGN, kgcSecret(req.keys(), SIGN, pk), id) : user(req.keys(), userIndex).signKey;
        if (key == null) {
            throw Reply.fail(NO_KEY);
        }
        if (sig.length != 96) {
            throw Reply.fail(VERIFY_FAILED);
        }
        byte[] w = Arrays.copyOfRange(sig, 32, 64);
        if (!Arrays.equals(concat(hmac(key, concat(data, w)), w, hmac(key, w)), sig)) {
            throw Reply.fail(VERIFY_FAILED);
        }
        return Reply.ok().toBytes();
    }

    /** 9B encType(2) keyLen(2) pkLen(2) encMasterPk idLen(2) id: a new session key of keyLen bytes; 0x54, len(2), handle(2) and its cipher for the user. */
    static byte[] generateSessionKey(Request req) {
        int encType = req.u16();
        byte[] key = KeyCommands.random(req.u16());
        byte[] pk = req.lv();
        byte[] cipher = encrypt(encKeyFor(req.keys(), pk, req.lv()), key, encType);
        int handle = req.keys().addHandle(key);
        return Reply.ok().u16(2 + cipher.length).u16(handle).bytes(cipher).toBytes();
    }

    /** 9C encType(2) kgc(2) userIndex(2) kekIndex(2) algId(2) pkLen(2) pk dataLen(2) cipher: unwraps with the user's key; 0x54, len(2), the new handle(2). */
    static byte[] importSessionKey(Request req) {
        int encType = req.u16();
        req.u16();
        User user = user(req.keys(), req.u16());
        req.u16();
        req.u16();
        req.lv();
        byte[] cipher = req.lv();
        if (user.encKey == null) {
            throw Reply.fail(NO_KEY);
        }
        return Reply.ok().u16(2).u16(req.keys().addHandle(decrypt(user.encKey, cipher, encType))).toBytes();
    }

    /** 9F02 encType(2) handle(2) idLen(2) pkLen(2) id encMasterPk: 0x54, len(2), the handle's key enciphered for the user. */
    static byte[] wrapKeyOfHandle(Request req) {
        int encType = req.u16();
        byte[] key = handleKey(req, req.u16());
        int idLen = req.u16();
        int pkLen = req.u16();
        byte[] id = req.bytes(idLen);
        byte[] pk = req.bytes(pkLen);
        return Reply.ok().lv(encrypt(encKeyFor(req.keys(), pk, id), key, encType)).toBytes();
    }

    /** 9F03 initiator(2) kgc(2) userIndex(2) keyBits(2) idLen(2) peerId: a random R(64) kept for the user index; 0x54, len(2), R. */
    static byte[] agreementData(Request req) {
        req.u16();
        req.u16();
        int userIndex = req.u16();
        byte[] r = KeyCommands.random(C1_LEN);
        req.keys().put(AGREEMENT, userIndex, r);
        return Reply.ok().lv(r).toBytes();
    }

    /**
     * 9F04 initiator(2) kgc(2) userIndex(2) keyBits(2) idLen(2) rLen(2) peerId peerR: the key both sides get, KDF of the
     * KGC's secret, ID_A, ID_B, R_A, R_B (A the initiator), kept in a new handle; 0x54, len(2), handle(2).
     */
    static byte[] agreementKey(Request req) {
        boolean initiator = req.u16() == 1;
        byte[] secret = master(req.keys(), ENC, req.u16());
        int userIndex = req.u16();
        int keyBits = req.u16();
        int idLen = req.u16();
        int rLen = req.u16();
        byte[] peerId = req.bytes(idLen);
        byte[] peerR = req.bytes(rLen);
        User user = user(req.keys(), userIndex);
        byte[] r = req.keys().get(AGREEMENT, userIndex);
        if (r == null) {
            throw Reply.fail(NO_KEY);
        }
        req.keys().remove(AGREEMENT, userIndex);
        // Both sides get one key only through this stub's shared KGC secret; SM9 mixes pairing
        // values instead.
        byte[] z = initiator ? concat(secret, user.id, peerId, r, peerR) : concat(secret, peerId, user.id, peerR, r);
        return Reply.ok().u16(2).u16(req.keys().addHandle(kdf(z, keyBits / 8))).toBytes();
    }

    /** C1(64) C3(32) C2: K1 (C2's key) and K2 (C3's key) from the KDF of the user's encryption key and C1. */
    private static byte[] encrypt(byte[] encKey, byte[] data, int encType) {
        // C1 is random bytes rather than the SM9 point, and C3 is HMAC-SM3 under K2 rather than
        // SM3 of C2 and K2, so ciphertexts from real SM9 do not decrypt here.
        byte[] c1 = KeyCommands.random(C1_LEN);
        byte[] k = kdf(concat(encKey, c1), (encType == 0 ? data.length : 16) + MAC_LEN);
        byte[] c2 = encType == 0 ? xor(data, k) : sm4(true, Arrays.copyOf(k, 16), data, true);
        return concat(c1, hmac(Arrays.copyOfRange(k, k.length - MAC_LEN, k.length), c2), c2);
    }

    private static byte[] decrypt(byte[] encKey, byte[] cipher, int encType) {
        if (cipher.length < C1_LEN + MAC_LEN) {
            throw Reply.fail(BAD_INPUT);
        }
        byte[] c2 = Arrays.copyOfRange(cipher, C1_LEN + MAC_LEN, cipher.length);
        byte[] k = kdf(concat(encKey, Arrays.copyOf(cipher, C1_LEN)), (encType == 0 ? c2.length : 16) + MAC_LEN);
        if (!Arrays.equals(hmac(Arrays.copyOfRange(k, k.length - MAC_LEN, k.length), c2), Arrays.copyOfRange(cipher, C1_LEN, C1_LEN + MAC_LEN))) {
            throw Reply.fail(BAD_INPUT);
        }
        return encType == 0 ? xor(c2, k) : sm4(false, Arrays.copyOf(k, 16), c2, true);
    }

    /** A KGC's master secret of one kind, made on first use. */
    private static byte[] master(KeyStore keys, String kind, int kgc) {
        synchronized (keys) {
            byte[] secret = keys.get(kind, kgc);
            if (secret == null) {
                secret = KeyCommands.random(32);
                keys.put(kind, kgc, secret);
            }
            return secret;
        }
    }

    /**
     * In SM9 a master public key is a curve point made from the secret; here it is only the SM3
     * KDF of the secret, so only this stub's KGCs 0 to 9 recognise it.
     */
    private static byte[] masterPublicKey(KeyStore keys, String kind, int kgc) {
        return kdf(master(keys, kind, kgc), SIGN.equals(kind) ? SIGN_MPK_LEN : ENC_MPK_LEN);
    }

    /** The secret of the KGC whose master public key this is. */
    private static byte[] kgcSecret(KeyStore keys, String kind, byte[] masterPublicKey) {
        for (int kgc = 0; kgc < KGC_COUNT; kgc++) {
            if (Arrays.equals(masterPublicKey(keys, kind, kgc), masterPublicKey)) {
                return master(keys, kind, kgc);
            }
        }
        throw Reply.fail(NO_KEY);
    }

    private static byte[] encKeyFor(KeyStore keys, byte[] encMasterPublicKey, byte[] id) {
        return derive(ENC, kgcSecret(keys, ENC, encMasterPublicKey), id);
    }

    /** A user's key: the KDF of the KGC's secret and the ID. */
    private static byte[] derive(String kind, byte[] secret, byte[] id) {
        return kdf(concat(secret, id), SIGN.equals(kind) ? SIGN_KEY_LEN : ENC_KEY_LEN);
    }

    private static User user(KeyStore keys, int index) {
        User user = keys.get(USER, index);
        if (user == null) {
            throw Reply.fail(NO_KEY);
        }
        return user;
    }

    private static byte[] handleKey(Request req, int handle) {
        byte[] key = req.keys().byHandle(handle);
        if (key == null) {
            throw Reply.fail(NO_KEY);
        }
        return key;
    }

    /** The SM3 KDF of SM2/SM9 (counter from 1). */
    private static byte[] kdf(byte[] z, int len) {
        KDF2BytesGenerator generator = new KDF2BytesGenerator(new SM3Digest());
        generator.init(new KDFParameters(z, null));
        byte[] out = new byte[len];
        generator.generateBytes(out, 0, len);
        return out;
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        HMac mac = new HMac(new SM3Digest());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    /** SM4 ECB, with PKCS#7 padding or on whole blocks. */
    static byte[] sm4(boolean encrypt, byte[] key, byte[] data, boolean padded) {
        BufferedBlockCipher cipher = padded ? new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding())
                : new BufferedBlockCipher(new SM4Engine());
        try {
            cipher.init(encrypt, new KeyParameter(key));
            byte[] out = new byte[cipher.getOutputSize(data.length)];
            int n = cipher.processBytes(data, 0, data.length, out, 0);
            n += cipher.doFinal(out, n);
            return Arrays.copyOf(out, n);
        } catch (InvalidCipherTextException | RuntimeException e) {
            throw Reply.fail(BAD_INPUT);
        }
    }

    private static byte[] xor(byte[] data, byte[] k) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (data[i] ^ k[i]);
        }
        return out;
    }


    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
