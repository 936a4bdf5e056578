/*
 * Stand-in for the HSM: key management. Session keys by handle (27 generate, the keys
 * that 28 imports under a KEK or an SM2 key, DA08/DA09
 * generate or import under a handle, DA0E/DA11 export, DA12 import an SM2 key pair under a
 * session key), internal keys by index (D819 generate, DA02 write a KEK, DA0F delete,
 * D818 status, D817 free slots), SM2 key pairs in GM/T 0016 (DA16 export, DA19 import) and
 * GM/T 0009 (DA18 export, DA17 import) envelopes, batch keys (DA1C generate, DA1D transfer)
 * and key dispersion (DA1E).
 * Kinds in the {@link KeyStore}: "SM2" and "RSA" hold a BouncyCastle AsymmetricCipherKeyPair,
 * "KEK" the key bytes; a handle holds the session key bytes. The device's LMK is the identity:
 * keys said to come under it come plain. A key under a KEK is its SM4-ECB encryption (zero
 * padded to whole blocks), a key under an SM2 public key the SM2 cipher in the device's order
 * x|y|C2|C3 (the GB/T 35276 structure is accepted on input).
 */
package stubs.hsm;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.util.BigIntegers;

public class KeyCommands {

    /** 密钥类型错 (HSMResponseData); the other codes are SymCommands'. */
    static final int KEY_TYPE_ERROR = 0x82;

    /** Internal key slots per kind, indexes 1..SLOTS. */
    static final int SLOTS = 100;

    static final ECDomainParameters SM2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ASN1ObjectIdentifier SM4 = new ASN1ObjectIdentifier("1.2.156.10197.1.104");

    static void register(HsmStub hsm) {
        hsm.on("27", KeyCommands::generateSessionKey);
        hsm.on("DA08", KeyCommands::generateUnderHandle);
        hsm.on("DA09", KeyCommands::importUnderHandle);
        hsm.on("DA0E", KeyCommands::exportUnderPublicKey);
        hsm.on("DA11", KeyCommands::exportUnderHandle);
        hsm.on("DA12", KeyCommands::importSm2UnderHandle);
        hsm.on("D817", KeyCommands::capacity);
        hsm.on("D818", KeyCommands::status);
        hsm.on("D819", KeyCommands::generateInternal);
        hsm.on("DA02", KeyCommands::writeKek);
        hsm.on("DA0F", KeyCommands::deleteInternal);
        hsm.on("DA16", KeyCommands::export0016);
        hsm.on("DA19", KeyCommands::import0016);
        hsm.on("DA18", KeyCommands::export0009);
        hsm.on("DA17", KeyCommands::import0009);
        hsm.on("DA1C", KeyCommands::batchGenerate);
        hsm.on("DA1D", KeyCommands::batchTransfer);
        hsm.on("DA1E", KeyCommands::derive);
    }

    static byte[] random(int len) {
        byte[] b = new byte[len];
        RANDOM.nextBytes(b);
        return b;
    }

    // ---- SM2 and KEK helpers -------------------------------------------------------------

    /** The SM2 key pair of an index. */
    static AsymmetricCipherKeyPair sm2(Request req, int index) {
        AsymmetricCipherKeyPair pair = req.keys().get("SM2", index);
        if (pair == null) {
            throw Reply.fail(SymCommands.NO_KEY);
        }
        return pair;
    }

    /** An SM2 public key from X|Y, 04|X|Y, bits(4)|X|Y or an X.509 certificate. */
    static ECPublicKeyParameters sm2Public(byte[] b) {
        if (b.length > 68) {
            b = Certificate.getInstance(b).getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        }
        int o = b.length - 64;
        return new ECPublicKeyParameters(SM2.getCurve().createPoint(new BigInteger(1, Arrays.copyOfRange(b, o, o + 32)),
                new BigInteger(1, Arrays.copyOfRange(b, o + 32, o + 64))), SM2);
    }

    /** The 68-byte public key of 001_com: bits (256, little-endian), X, Y. */
    static byte[] sm2PublicBytes(ECPublicKeyParameters pk) {
        return ByteBuffer.allocate(68).putInt(0x00010000).put(fixed(pk.getQ().getAffineXCoord().toBigInteger(), 32))
                .put(fixed(pk.getQ().getAffineYCoord().toBigInteger(), 32)).array();
    }

    private static byte[] fixed(BigInteger v, int n) {
        return BigIntegers.asUnsignedByteArray(n, v);
    }

    private static AsymmetricCipherKeyPair sm2Pair(BigInteger d) {
        return new AsymmetricCipherKeyPair(new ECPublicKeyParameters(SM2.getG().multiply(d).normalize(), SM2),
                new ECPrivateKeyParameters(d, SM2));
    }

    /** SM2 decryption of x|y|C2|C3, or of the GB/T 35276 structure (x64 y64 hash32 len4 C2). */
    static byte[] sm2Decrypt(ECPrivateKeyParameters sk, byte[] c) {
        if (c.length >= 164 && Arrays.equals(new byte[32], Arrays.copyOf(c, 32))) {
            c = ByteBuffer.allocate(c.length - 68).put(c, 32, 32).put(c, 96, 32).put(c, 164, c.length - 164)
                    .put(c, 128, 32).array();
        }
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
        engine.init(false, sk);
        byte[] in = new byte[c.length + 1];
        in[0] = 4;
        System.arraycopy(c, 0, in, 1, c.length);
        try {
            return engine.processBlock(in, 0, in.length);
        } catch (InvalidCipherTextException | RuntimeException e) {
            throw Reply.fail(SymCommands.CHECK_FAILED);
        }
    }

    /** The KEK of an index. */
    static byte[] kek(Request req, int index) {
        byte[] kek = req.keys().get("KEK", index);
        if (kek == null) {
            throw Reply.fail(SymCommands.NO_KEY);
        }
        return kek;
    }

    static byte[] wrap(byte[] kek, byte[] key) {
        return SymCommands.crypt(true, 0x401, kek, null, SymCommands.zeroPad(key, 16));
    }

    static byte[] unwrap(byte[] kek, byte[] cipher) {
        return SymCommands.crypt(false, 0x401, kek, null, cipher);
    }

    private static void checkPassword(Request req, int index, String password) {
        if (!req.keys().password(index).equals(password)) {
            throw Reply.fail(BasicCommands.WRONG_PASSWORD);
        }
    }

    /** An 8-character password as the commands send it: the bytes, no length. */
    private static String password(Request req) {
        return new String(req.bytes(8), StandardCharsets.US_ASCII);
    }

    private static String kind(int keyType) {
        switch (keyType) {
            case 1: return "RSA";
            case 2: return "SM2";
            case 3: return "KEK";
            default: throw Reply.fail(KEY_TYPE_ERROR);
        }
    }

    // ---- session keys --------------------------------------------------------------------

    /**
     * 27 index(2) decType(2) alg(2) keyLen(2, bytes) pkLen(2) pk: a random session key, kept
     * under a new handle and returned plain (decType 0), under the KEK of the index (1), or
     * under the SM2 public key given or of the index (2): 0x54 handle(2) len(2) cipher.
     */
    static byte[] generateSessionKey(Request req) {
        int index = req.u16(), decType = req.u16();
        req.u16();
        byte[] key = random(req.u16());
        byte[] pk = req.lv();
        byte[] cipher;
        switch (decType) {
            case 0: cipher = key; break;
            case 1: cipher = wrap(kek(req, index), key); break;
            case 2: cipher = Sm2Commands.encrypt(pk.length > 0 ? sm2Public(pk) : (ECPublicKeyParameters) sm2(req, index).getPublic(), key); break;
            default: throw Reply.fail(KEY_TYPE_ERROR);
        }
        return Reply.ok().u16(req.keys().addHandle(key)).lv(cipher).toBytes();
    }

    /**
     * A key that comes to 28 as decType says: plain (0), under the KEK of the index (1),
     * under the SM2 key of the index (2) or under the RSA key of the index (3, PKCS#1 v1.5).
     */
    static byte[] unprotect(Request req, int decType, int index, byte[] key) {
        switch (decType) {
            case 0: return key;
            case 1: return unwrap(kek(req, index), key);
            case 2: return sm2Decrypt((ECPrivateKeyParameters) sm2(req, index).getPrivate(), key);
            case 3: return RsaCommands.decrypt((RSAKeyParameters) RsaCommands.keyPair(req.keys(), index).getPrivate(), RsaCommands.PKCS1, key);
            default: throw Reply.fail(KEY_TYPE_ERROR);
        }
    }

    /** DA08 keyLen(2) handle(2) alg(2): a random key under the handle's key, not kept (u16 length). */
    static byte[] generateUnderHandle(Request req) {
        byte[] key = random(req.u16());
        byte[] protect = SymCommands.sessionKey(req, req.u16());
        int alg = req.u16();
        return Reply.ok().lv(SymCommands.crypt(true, alg, protect, null, SymCommands.zeroPad(key, SymCommands.blockSize(alg)))).toBytes();
    }

    /** DA09 alg(2) handle(2) len(2) cipher: the key decrypted with the handle's key, kept: 0x54 and its handle (u16 length). */
    static byte[] importUnderHandle(Request req) {
        int alg = req.u16();
        byte[] protect = SymCommands.sessionKey(req, req.u16());
        byte[] key = SymCommands.crypt(false, alg, protect, null, req.lv());
        return Reply.ok().lv(handle(req.keys().addHandle(key))).toBytes();
    }

    private static byte[] handle(int handle) {
        return new byte[] {(byte) (handle >> 8), (byte) handle};
    }

    /** DA0E handle(2) pkLen(2) pk: the session key under the SM2 public key (u16 length). */
    static byte[] exportUnderPublicKey(Request req) {
        byte[] key = SymCommands.sessionKey(req, req.u16());
        return Reply.ok().lv(Sm2Commands.encrypt(sm2Public(req.lv()), key)).toBytes();
    }

    /** DA11 alg(2) exportHandle(2) protectHandle(2): the first session key under the second. */
    static byte[] exportUnderHandle(Request req) {
        int alg = req.u16();
        byte[] key = SymCommands.sessionKey(req, req.u16());
        byte[] protect = SymCommands.sessionKey(req, req.u16());
        return Reply.ok().lv(SymCommands.crypt(true, alg, protect, null, SymCommands.zeroPad(key, SymCommands.blockSize(alg)))).toBytes();
    }

    /**
     * DA12 handle(2) alg(2) index(2) pwdLen(2) cipherLen(2) pwd cipher: the SM2 private key
     * (32 bytes) decrypted with the session key, kept at the index with the password: 0x54
     * and its public key (68 bytes, u16 length).
     */
    static byte[] importSm2UnderHandle(Request req) {
        byte[] protect = SymCommands.sessionKey(req, req.u16());
        int alg = req.u16(), index = req.u16(), pwdLen = req.u16(), cipherLen = req.u16();
        String password = new String(req.bytes(pwdLen), StandardCharsets.US_ASCII);
        byte[] d = SymCommands.crypt(false, alg, protect, null, req.bytes(cipherLen));
        AsymmetricCipherKeyPair pair = sm2Pair(new BigInteger(1, Arrays.copyOf(d, 32)));
        req.keys().put("SM2", index, pair);
        req.keys().setPassword(index, password);
        return Reply.ok().lv(sm2PublicBytes((ECPublicKeyParameters) pair.getPublic())).toBytes();
    }

    // ---- internal keys -------------------------------------------------------------------

    /** D817: 0x54 and the free slots of RSA, SM2, KEK and SM9 keys (u16 each); an SM9 slot is taken by any of {@link Sm9Commands#KINDS}. */
    static byte[] capacity(Request req) {
        Reply reply = Reply.ok();
        for (String[] kinds : new String[][] {{"RSA"}, {"SM2"}, {"KEK"}, Sm9Commands.KINDS}) {
            int free = 0;
            for (int i = 1; i <= SLOTS; i++) {
                boolean empty = true;
                for (String kind : kinds) {
                    empty &= req.keys().get(kind, i) == null;
                }
                free += empty ? 1 : 0;
            }
            reply.u16(free);
        }
        return reply.toBytes();
    }

    private static byte[] material(Object key) {
        if (key instanceof byte[]) {
            return (byte[]) key;
        }
        Object pk = ((AsymmetricCipherKeyPair) key).getPublic();
        return pk instanceof RSAKeyParameters ? ((RSAKeyParameters) pk).getModulus().toByteArray()
                : sm2PublicBytes((ECPublicKeyParameters) pk);
    }

    /**
     * D818 keyType(1) index(2) crcAlg(2): 0x54 and (u16 length) 1 when the slot holds a key,
     * 0 when it is free, followed for crcAlg 1 by the CRC32 (4 bytes) of the key (the KEK, the
     * SM2 public key, the RSA modulus).
     */
    static byte[] status(Request req) {
        String kind = kind(req.u8());
        Object key = req.keys().get(kind, req.u16());
        int crc = req.u16();
        if (key == null) {
            return Reply.ok().lv(new byte[] {0}).toBytes();
        }
        if (crc == 0) {
            return Reply.ok().lv(new byte[] {1}).toBytes();
        }
        if (crc != 1) {
            throw Reply.fail(SymCommands.ALG_ERROR);
        }
        CRC32 crc32 = new CRC32();
        crc32.update(material(key));
        return Reply.ok().u16(5).u8(1).u32((int) crc32.getValue()).toBytes();
    }

    /**
     * D819 keyType(1) index(2), then for an RSA key (1) bits(2) exponent(4) password, for an
     * SM2 key (2) bits(2) password, for a KEK (3) length(1, bytes) verify(1): a new key at the index.
     */
    static byte[] generateInternal(Request req) {
        int keyType = req.u8(), index = req.u16();
        switch (keyType) {
            case 1:
                RsaCommands.generateInternal(req, index);
                break;
            case 2:
                req.u16();
                req.keys().put("SM2", index, Sm2Commands.newKeyPair());
                break;
            case 3:
                int len = req.u8();
                req.keys().put("KEK", index, random(len == 8 || len == 24 || len == 32 ? len : 16));
                return Reply.ok().toBytes();
            default:
                throw Reply.fail(KEY_TYPE_ERROR);
        }
        req.keys().setPassword(index, new String(req.rest(), StandardCharsets.US_ASCII));
        return Reply.ok().toBytes();
    }

    /**
     * DA02 password index(2) mode(2) [protectIndex(2)] [protectPassword, mode 2] keyLen(2) key:
     * a KEK at the index, given plain (mode 0), under the KEK of protectIndex (1), or under the
     * SM2 key of protectIndex (2).
     */
    static byte[] writeKek(Request req) {
        String password = password(req);
        int index = req.u16(), mode = req.u16();
        int protectIndex = mode != 0 ? req.u16() : 0;
        String protectPassword = mode == 2 ? password(req) : null;
        byte[] key = req.lv();
        if (mode == 1) {
            key = unwrap(kek(req, protectIndex), key);
        } else if (mode == 2) {
            checkPassword(req, protectIndex, protectPassword);
            key = sm2Decrypt((ECPrivateKeyParameters) sm2(req, protectIndex).getPrivate(), key);
        }
        req.keys().put("KEK", index, key);
        req.keys().setPassword(index, password);
        return Reply.ok().toBytes();
    }

    /** DA0F keyType(2) index(2) pwdLen(2) pwd: the key of the index deleted, if the password is its own. */
    static byte[] deleteInternal(Request req) {
        String kind = kind(req.u16());
        int index = req.u16();
        String password = new String(req.lv(), StandardCharsets.US_ASCII);
        if (req.keys().get(kind, index) == null) {
            throw Reply.fail(SymCommands.NO_KEY);
        }
        checkPassword(req, index, password);
        req.keys().remove(kind, index);
        return Reply.ok().toBytes();
    }

    // ---- GM/T 0016 and GM/T 0009 envelopes -----------------------------------------------

    /** The public key that protects an export: the SM2 key of the index, else the key or certificate given. */
    private static ECPublicKeyParameters protector(Request req, int index, byte[] given) {
        return index != 0 ? (ECPublicKeyParameters) sm2(req, index).getPublic() : sm2Public(given);
    }

    /**
     * DA16 password index(2) protectIndex(2) format(2) protectPassword pkLen(2) pk: the SM2 key
     * pair of the index in a GM/T 0016 ENVELOPEDKEYBLOB (little-endian): version 1, SM4 id,
     * bits, the private key under a random SM4 key, the public key, and the ECCCIPHERBLOB of
     * the SM4 key under the protecting key. Coordinates take 32 bytes for format 1 (GM/T 0018
     * 256), else 64. A given RSA public key (DER, see {@link RsaCommands#publicKeyOf}) protects
     * the SM4 key with PKCS#1 v1.5: the ECCCIPHERBLOB's x, y and hash are then zeros, its
     * cipher the RSA cipher.
     */
    static byte[] export0016(Request req) {
        String password = password(req);
        int index = req.u16(), protectIndex = req.u16(), format = req.u16();
        password(req);
        byte[] given = req.lv();
        checkPassword(req, index, password);
        AsymmetricCipherKeyPair pair = sm2(req, index);
        int n = format == 1 ? 32 : 64;
        byte[] sym = random(16);
        RSAKeyParameters rsa = protectIndex == 0 && given.length > 68 ? RsaCommands.publicKeyOf(given) : null;
        byte[] c;
        if (rsa != null) {
            byte[] wrapped = RsaCommands.encrypt(rsa, RsaCommands.PKCS1, sym);
            c = ByteBuffer.allocate(96 + wrapped.length).position(64).put(wrapped).array();
        } else {
            c = Sm2Commands.encrypt(protector(req, protectIndex, given), sym);
        }
        int cLen = c.length - 96;
        ECPublicKeyParameters pk = (ECPublicKeyParameters) pair.getPublic();
        BigInteger d = ((ECPrivateKeyParameters) pair.getPrivate()).getD();
        ByteBuffer b = ByteBuffer.allocate(12 + n + 4 + 4 * n + 32 + 4 + cLen).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(1).putInt(0x401).putInt(256).put(SymCommands.crypt(true, 0x401, sym, null, fixed(d, n)));
        b.putInt(256).put(fixed(pk.getQ().getAffineXCoord().toBigInteger(), n)).put(fixed(pk.getQ().getAffineYCoord().toBigInteger(), n));
        b.put(new byte[n - 32]).put(c, 0, 32).put(new byte[n - 32]).put(c, 32, 32).put(c, 64 + cLen, 32).putInt(cLen).put(c, 64, cLen);
        return Reply.ok().lv(b.array()).toBytes();
    }

    /**
     * DA19 password index(2) protectIndex(2) format(2) protectPassword blobLen(2) blob: the key
     * pair kept at the index; the SM4 key comes under the SM2 key of protectIndex, or under its
     * RSA key when the ECCCIPHERBLOB's x and y are zeros.
     */
    static byte[] import0016(Request req) {
        String password = password(req);
        int index = req.u16(), protectIndex = req.u16(), format = req.u16();
        checkPassword(req, protectIndex, password(req));
        ByteBuffer b = ByteBuffer.wrap(req.lv()).order(ByteOrder.LITTLE_ENDIAN);
        int n = format == 1 ? 32 : 64;
        b.position(12);
        byte[] encryptedD = new byte[n], x = new byte[n], y = new byte[n], cx = new byte[n], cy = new byte[n], hash = new byte[32];
        b.get(encryptedD).getInt();
        b.get(x).get(y).get(cx).get(cy).get(hash);
        byte[] c2 = new byte[b.getInt()];
        b.get(c2);
        byte[] c = ByteBuffer.allocate(96 + c2.length).put(cx, n - 32, 32).put(cy, n - 32, 32).put(c2).put(hash).array();
        byte[] sym = Arrays.equals(new byte[2 * n], ByteBuffer.allocate(2 * n).put(cx).put(cy).array())
                ? RsaCommands.decrypt((RSAKeyParameters) RsaCommands.keyPair(req.keys(), protectIndex).getPrivate(), RsaCommands.PKCS1, c2)
                : sm2Decrypt((ECPrivateKeyParameters) sm2(req, protectIndex).getPrivate(), c);
        BigInteger d = new BigInteger(1, SymCommands.crypt(false, 0x401, sym, null, encryptedD));
        return keep(req, index, password, d, ByteBuffer.allocate(64).put(x, n - 32, 32).put(y, n - 32, 32).array());
    }

    /** Keeps the key pair of d at the index, if its public key is the one the envelope names. */
    private static byte[] keep(Request req, int index, String password, BigInteger d, byte[] publicKey) {
        AsymmetricCipherKeyPair pair = sm2Pair(d);
        if (!((ECPublicKeyParameters) pair.getPublic()).getQ().equals(sm2Public(publicKey).getQ())) {
            throw Reply.fail(SymCommands.CHECK_FAILED);
        }
        req.keys().put("SM2", index, pair);
        req.keys().setPassword(index, password);
        return Reply.ok().toBytes();
    }

    /**
     * DA18 password index(2) protectPassword protectIndex(2) [pkLen(2) pk]: the SM2 key pair of
     * the index as the GM/T 0009 SM2EnvelopedKey: SEQUENCE { AlgorithmIdentifier SM4, SM2Cipher
     * { x, y, hash, cipher } of the SM4 key, BIT STRING public key 04|X|Y, BIT STRING private
     * key under the SM4 key }.
     */
    static byte[] export0009(Request req) {
        String password = password(req);
        int index = req.u16();
        password(req);
        int protectIndex = req.u16();
        byte[] given = req.remaining() > 0 ? req.lv() : null;
        checkPassword(req, index, password);
        AsymmetricCipherKeyPair pair = sm2(req, index);
        byte[] sym = random(16);
        byte[] c = Sm2Commands.encrypt(protector(req, protectIndex, given), sym);
        ASN1Encodable cipher = new DERSequence(new ASN1Encodable[] {
                new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 0, 32))), new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 32, 64))),
                new DEROctetString(Arrays.copyOfRange(c, c.length - 32, c.length)), new DEROctetString(Arrays.copyOfRange(c, 64, c.length - 32))});
        byte[] d = fixed(((ECPrivateKeyParameters) pair.getPrivate()).getD(), 32);
        DERSequence envelope = new DERSequence(new ASN1Encodable[] {new AlgorithmIdentifier(SM4), cipher,
                new DERBitString(((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false)),
                new DERBitString(SymCommands.crypt(true, 0x401, sym, null, d))});
        try {
            return Reply.ok().lv(envelope.getEncoded()).toBytes();
        } catch (java.io.IOException e) {
            throw Reply.fail(HsmStub.BAD_INPUT);
        }
    }

    /** DA17 password index(2) protectIndex(2) protectPassword blobLen(2) blob: the key pair kept at the index. */
    static byte[] import0009(Request req) {
        String password = password(req);
        int index = req.u16(), protectIndex = req.u16();
        checkPassword(req, protectIndex, password(req));
        ASN1Sequence envelope = ASN1Sequence.getInstance(req.lv());
        ASN1Sequence cipher = ASN1Sequence.getInstance(envelope.getObjectAt(1));
        byte[] c2 = ASN1OctetString.getInstance(cipher.getObjectAt(3)).getOctets();
        byte[] c = ByteBuffer.allocate(96 + c2.length)
                .put(fixed(ASN1Integer.getInstance(cipher.getObjectAt(0)).getPositiveValue(), 32))
                .put(fixed(ASN1Integer.getInstance(cipher.getObjectAt(1)).getPositiveValue(), 32))
                .put(c2).put(ASN1OctetString.getInstance(cipher.getObjectAt(2)).getOctets()).array();
        byte[] sym = sm2Decrypt((ECPrivateKeyParameters) sm2(req, protectIndex).getPrivate(), c);
        byte[] d = SymCommands.crypt(false, 0x401, sym, null, DERBitString.getInstance(envelope.getObjectAt(3)).getOctets());
        return keep(req, index, password, new BigInteger(1, d), DERBitString.getInstance(envelope.getObjectAt(2)).getOctets());
    }

    // ---- batch keys and dispersion -------------------------------------------------------

    /** The check value of a key: the first 8 bytes of its SM3 digest. */
    private static byte[] checkValue(byte[] key) {
        SM3Digest d = new SM3Digest();
        d.update(key, 0, key.length);
        byte[] out = new byte[32];
        d.doFinal(out, 0);
        return Arrays.copyOf(out, 8);
    }

    /**
     * Key dispersion: the root key encrypts the factor block by block (ECB), each result the
     * next key; for 8-byte blocks (DES, 3DES) a step is E(f) | E(not f), a double-length key.
     */
    static byte[] disperse(byte[] root, byte[] factor, int alg) {
        int n = SymCommands.blockSize(alg);
        byte[] f = SymCommands.zeroPad(factor, n);
        for (int i = 0; i < f.length; i += n) {
            byte[] part = Arrays.copyOfRange(f, i, i + n);
            byte[] left = SymCommands.crypt(true, alg, root, null, part);
            if (n == 16) {
                root = left;
            } else {
                for (int j = 0; j < n; j++) {
                    part[j] ^= (byte) 0xFF;
                }
                root = ByteBuffer.allocate(2 * n).put(left).put(SymCommands.crypt(true, alg, root, null, part)).array();
            }
        }
        return root;
    }

    /**
     * The outputs of a batch key: its length, under the KEK, its check value (the MAC of the
     * key under the KEK with macAlg and macIv, else {@link #checkValue}), under the key
     * dispersed from the KEK by the KDK factor (symAlg), under the SM2 public key, under the
     * RSA public key (PKCS#1 v1.5); an output not asked for is empty.
     */
    private static void batchEntry(Reply reply, byte[] key, byte[] kek, int kekAlg, int macAlg, byte[] macIv,
                                   int symAlg, byte[] kdk, AsymmetricKeyParameter pk) {
        byte[] keyByKek = SymCommands.crypt(true, kekAlg, kek, null, SymCommands.zeroPad(key, SymCommands.blockSize(kekAlg)));
        reply.lv(new byte[] {(byte) (key.length >> 8), (byte) key.length}).lv(keyByKek);
        reply.lv(macAlg != 0 ? SymCommands.mac(macAlg, kek, macIv, keyByKek) : checkValue(key));
        reply.lv(symAlg != 0 ? SymCommands.crypt(true, symAlg, disperse(kek, kdk, symAlg), null,
                SymCommands.zeroPad(key, SymCommands.blockSize(symAlg))) : new byte[0]);
        reply.lv(pk instanceof ECPublicKeyParameters ? Sm2Commands.encrypt((ECPublicKeyParameters) pk, key) : new byte[0])
                .lv(pk instanceof RSAKeyParameters ? RsaCommands.encrypt((RSAKeyParameters) pk, RsaCommands.PKCS1, key) : new byte[0]);
    }

    /** The protecting public key of a batch: the one given, else that of a non-zero index. */
    private static ECPublicKeyParameters batchPublicKey(Request req, int index, byte[] given) {
        return given.length > 0 ? sm2Public(given) : index != 0 ? (ECPublicKeyParameters) sm2(req, index).getPublic() : null;
    }

    /**
     * The protecting public key of a batch, after asymAlg(2) [pkLen(2) pk]: the RSA key (asymAlg
     * 0x5100) given, else of the index; else the SM2 key as {@link #batchPublicKey}.
     */
    private static AsymmetricKeyParameter batchProtector(Request req, int index) {
        int asymAlg = req.u16();
        byte[] given = asymAlg != 0 ? req.lv() : new byte[0];
        if (asymAlg != 0x5100) {
            return batchPublicKey(req, index, given);
        }
        return given.length > 0 ? RsaCommands.publicKeyOf(given) : RsaCommands.keyPair(req.keys(), index).getPublic();
    }

    /**
     * DA1C count(2) keyLen(2) kekLen(2) kek pkIndex(2) macAlg(2) [macIv] symAlg(2) [kdkLen(2)
     * kdk] asymAlg(2) [pkLen(2) pk]: count random keys, each as six u16-length items (see
     * {@link #batchEntry}); the KEK comes under the LMK (plain), keys go under it with SM4.
     */
    static byte[] batchGenerate(Request req) {
        int count = req.u16(), keyLen = req.u16();
        byte[] kek = req.lv();
        int pkIndex = req.u16(), macAlg = req.u16();
        byte[] macIv = macAlg != 0 ? req.bytes(SymCommands.blockSize(macAlg)) : null;
        int symAlg = req.u16();
        byte[] kdk = symAlg != 0 ? req.lv() : null;
        AsymmetricKeyParameter pk = batchProtector(req, pkIndex);
        Reply reply = Reply.ok();
        for (int i = 0; i < count; i++) {
            batchEntry(reply, random(keyLen), kek, 0x401, macAlg, macIv, symAlg, kdk, pk);
        }
        return reply.toBytes();
    }

    /**
     * DA1D ciphersLen(2) ciphers lensLen(2) lens macsLen(2) macs kekLen(2) kek kekAlg(2)
     * pkIndex(2) [macAlg(2) macIv] symAlg(2) [kdkLen(2) kdk] asymAlg(2) [pkLen(2) pk]: keys
     * under the KEK (kekAlg 1 DES, 2 3DES, else an algorithm id), each MAC checked, given out
     * again as DA1C does.
     */
    static byte[] batchTransfer(Request req) {
        ByteBuffer ciphers = ByteBuffer.wrap(req.lv());
        ByteBuffer lens = ByteBuffer.wrap(req.lv());
        ByteBuffer macs = ByteBuffer.wrap(req.lv());
        byte[] kek = req.lv();
        int kekAlg = req.u16();
        kekAlg = kekAlg == 1 ? 0x22 : kekAlg == 2 ? 0x23 : kekAlg;
        int pkIndex = req.u16();
        int macAlg = macs.capacity() > 0 ? req.u16() : 0;
        byte[] macIv = macAlg != 0 ? req.bytes(SymCommands.blockSize(macAlg)) : null;
        int symAlg = req.u16();
        byte[] kdk = symAlg != 0 ? req.lv() : null;
        AsymmetricKeyParameter pk = batchProtector(req, pkIndex);
        int count = lens.capacity() / 2;
        int n = SymCommands.blockSize(kekAlg);
        Reply reply = Reply.ok();
        for (int i = 0; i < count; i++) {
            int keyLen = lens.getShort() & 0xFFFF;
            byte[] cipher = new byte[(keyLen + n - 1) / n * n];
            ciphers.get(cipher);
            if (macAlg != 0) {
                byte[] mac = new byte[macs.capacity() / count];
                macs.get(mac);
                if (!Arrays.equals(mac, SymCommands.mac(macAlg, kek, macIv, cipher))) {
                    throw Reply.fail(SymCommands.CHECK_FAILED);
                }
            }
            byte[] key = Arrays.copyOf(SymCommands.crypt(false, kekAlg, kek, null, cipher), keyLen);
            batchEntry(reply, key, kek, kekAlg, macAlg, macIv, symAlg, kdk, pk);
        }
        return reply.toBytes();
    }

    /** The root key of a dispersion: the cipher given under the KEK of the index, else that KEK itself. */
    static byte[] root(Request req, int index, byte[] cipher) {
        byte[] kek = kek(req, index);
        return cipher.length > 0 ? unwrap(kek, cipher) : kek;
    }

    /**
     * DA1E kdfType(2) alg(2) index(2) secKeyLen(2) dataLen(2) protectIndex(2) protectAlg(2)
     * padding(2) pkLen(2) secKey data pk: the root key dispersed by data; 0x54 and, u16 length
     * each, the result under the KEK of protectIndex with protectAlg (empty for index 0) and
     * under the SM2 public key (empty if none).
     */
    static byte[] derive(Request req) {
        req.u16();
        int alg = req.u16(), index = req.u16(), secKeyLen = req.u16(), dataLen = req.u16();
        int protectIndex = req.u16(), protectAlg = req.u16();
        req.u16();
        int pkLen = req.u16();
        byte[] key = disperse(root(req, index, req.bytes(secKeyLen)), req.bytes(dataLen), alg);
        byte[] pk = req.bytes(pkLen);
        return Reply.ok()
                .lv(protectIndex != 0 ? SymCommands.crypt(true, protectAlg, kek(req, protectIndex), null,
                        SymCommands.zeroPad(key, SymCommands.blockSize(protectAlg))) : new byte[0])
                .lv(pkLen > 0 ? Sm2Commands.encrypt(sm2Public(pk), key) : new byte[0]).toBytes();
    }
}
