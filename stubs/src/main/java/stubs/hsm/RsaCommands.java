/*
 * Stand-in for the HSM: RSA. E3 makes a key pair and returns it; A3 exports an index's public
 * key; E4/E5 encrypt/decrypt (PKCS#1 v1.5) and FC/FD the same with a padding id (1 PKCS#1 v1.5,
 * 2 SSLv23, 3 none, 4 OAEP with SHA-1, 5 X9.31), with an index's or a given key; EC/ED sign and
 * verify the PKCS#1 v1.5 DigestInfo of the data's hash (ids as E8: 0 SHA1, 1 SHA256, 3 SM3,
 * 4 SHA512); 40 makes a session key under an index's or a given public key; DA14 exports a
 * session key under a given public key; 2F re-encrypts a key from an index's key to a given
 * public key (the digital envelope); DA15 makes a key pair whose private key leaves under a
 * session key; {@link #generateInternal} is the RSA part of D819.
 * Keys come and go in the REF layout of 001_com's RSARefPublicKey (bits little-endian, m, e) and
 * RSARefPrivateKey (bits big-endian, m, e, d, p, q, dP, dQ, qInv): numbers big-endian,
 * right-aligned in 256-byte fields (512 from 3072 bits on), the prime fields half as long.
 * Index key pairs are kind "RSA" of the {@link KeyStore} (a BouncyCastle AsymmetricCipherKeyPair),
 * made on first use with 2048 bits.
 */
package stubs.hsm;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.util.BigIntegers;

public class RsaCommands {

    /** 用户存储区中无密钥, 输入数据出错, 算法标志错, 公钥验证签名验证错误 (HSMResponseData). */
    static final int NO_KEY = 0x0C, BAD_INPUT = 0x0F, ALG_ERROR = 0x2F, VERIFY_FAILED = 0x1ED4;

    static final int PKCS1 = 1, SSLV23 = 2, NO_PADDING = 3, OAEP = 4, X931 = 5;

    private static final BigInteger F4 = BigInteger.valueOf(65537);
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(HsmStub hsm) {
        hsm.on("E3", RsaCommands::generateKeyPair);
        hsm.on("A3", req -> Reply.ok().lv(publicRef(keyPair(req.keys(), req.u16()).getPublic())).toBytes());
        hsm.on("E4", req -> crypt(req, true, false));
        hsm.on("E5", req -> crypt(req, false, false));
        hsm.on("FC", req -> crypt(req, true, true));
        hsm.on("FD", req -> crypt(req, false, true));
        hsm.on("EC", RsaCommands::sign);
        hsm.on("ED", RsaCommands::verify);
        hsm.on("40", RsaCommands::generateSessionKey);
        hsm.on("DA14", RsaCommands::exportSessionKey);
        hsm.on("2F", RsaCommands::exchangeEnvelope);
        hsm.on("DA15", RsaCommands::generateUnderSessionKey);
    }

    /** E3 bits(2): 0x54, pkLen(2), skLen(2), pk, sk (REF). */
    static byte[] generateKeyPair(Request req) {
        AsymmetricCipherKeyPair pair = generate(req.u16(), F4);
        byte[] pk = publicRef(pair.getPublic()), sk = privateRef(pair.getPrivate());
        return Reply.ok().u16(pk.length).u16(sk.length).bytes(pk).bytes(sk).toBytes();
    }

    /**
     * E4/E5 index(2) keyLen(2) dataLen(2) [key] data, FC/FD index(2) padding(2) keyLen(2)
     * dataLen(2) [key] data: 0x54, len(2) and the result. An empty key means the index's.
     */
    static byte[] crypt(Request req, boolean encrypt, boolean withPadding) {
        int index = req.u16();
        int padding = withPadding ? req.u16() : PKCS1;
        int keyLen = req.u16(), dataLen = req.u16();
        RSAKeyParameters key = key(req, index, req.bytes(keyLen), encrypt);
        byte[] data = req.bytes(dataLen);
        return Reply.ok().lv(encrypt ? encrypt(key, padding, data) : decrypt(key, padding, data)).toBytes();
    }

    /** EC hashAlg(2) index(2) skLen(2) dataLen(2) [sk] data: 0x54, len(2) and the signature. */
    static byte[] sign(Request req) {
        int alg = req.u16(), index = req.u16(), skLen = req.u16(), dataLen = req.u16();
        RSAKeyParameters sk = key(req, index, req.bytes(skLen), false);
        return Reply.ok().lv(process(new PKCS1Encoding(new RSABlindedEngine()), true, sk, digestInfo(alg, req.bytes(dataLen))))
                .toBytes();
    }

    /** ED hashAlg(2) index(2) pkLen(2) sigLen(2) dataLen(2) [pk] signature data: 0x54, or error 0x1ED4. */
    static byte[] verify(Request req) {
        int alg = req.u16(), index = req.u16(), pkLen = req.u16(), sigLen = req.u16(), dataLen = req.u16();
        RSAKeyParameters pk = key(req, index, req.bytes(pkLen), true);
        byte[] signature = req.bytes(sigLen);
        byte[] expected = digestInfo(alg, req.bytes(dataLen));
        try {
            byte[] found = process(new PKCS1Encoding(new RSABlindedEngine()), false, pk, signature);
            if (Arrays.equals(expected, found)) {
                return Reply.ok().toBytes();
            }
        } catch (Reply.Failure e) {
            // not a signature of this key
        }
        throw Reply.fail(VERIFY_FAILED);
    }

    /**
     * 40 index(2) keyLen(2, bytes) pkLen(2) [pk]: a random session key under a new handle;
     * 0x54, the handle(2), len(2) and the key encrypted (PKCS#1 v1.5) with the given public
     * key, or with the index's when none is given.
     */
    static byte[] generateSessionKey(Request req) {
        int index = req.u16(), keyLen = req.u16(), pkLen = req.u16();
        RSAKeyParameters pk = key(req, index, req.bytes(pkLen), true);
        byte[] key = KeyCommands.random(keyLen);
        return Reply.ok().u16(req.keys().addHandle(key)).lv(encrypt(pk, PKCS1, key)).toBytes();
    }

    /** DA14 handle(2) padding(2, 1 or 3) pkLen(2) pk: 0x54, len(2) and the handle's key encrypted with pk. */
    static byte[] exportSessionKey(Request req) {
        byte[] key = req.keys().byHandle(req.u16());
        int padding = req.u16();
        RSAKeyParameters pk = publicKey(req.lv());
        if (key == null) {
            throw Reply.fail(NO_KEY);
        }
        return Reply.ok().lv(encrypt(pk, padding, key)).toBytes();
    }

    /**
     * 2F index(2) index(2) 0(2) pkLen(2) dataLen(2) pk data: the data (a key under the index's
     * public key, PKCS#1 v1.5) decrypted with the index's private key and encrypted with pk;
     * 0x54, len(2) and that cipher.
     */
    static byte[] exchangeEnvelope(Request req) {
        int index = req.u16();
        req.u16();
        req.u16();
        int pkLen = req.u16(), dataLen = req.u16();
        RSAKeyParameters pk = publicKey(req.bytes(pkLen));
        byte[] key = decrypt((RSAKeyParameters) keyPair(req.keys(), index).getPrivate(), PKCS1, req.bytes(dataLen));
        return Reply.ok().lv(encrypt(pk, PKCS1, key)).toBytes();
    }

    /**
     * DA15 exponent(4) bits(2) format(2) index(2) pwLen(2) handle(2) alg(2) padding(2) password:
     * a new key pair, kept at the index with the password when the index is not 0; 0x54, then
     * len(2) and the public key (REF), len(2) and the private key (format 1 REF, 2 PKCS#8)
     * encrypted with the handle's SM4 key (alg 0x401, ECB) and PKCS#7 padding (ids 2 and 5).
     */
    static byte[] generateUnderSessionKey(Request req) {
        BigInteger exponent = BigInteger.valueOf(req.u32() & 0xFFFFFFFFL);
        int bits = req.u16(), format = req.u16(), index = req.u16(), pwLen = req.u16();
        byte[] protectKey = req.keys().byHandle(req.u16());
        int alg = req.u16(), padding = req.u16();
        String password = new String(req.bytes(pwLen), StandardCharsets.US_ASCII);
        if (protectKey == null) {
            throw Reply.fail(NO_KEY);
        }
        if (alg != 0x401 || (padding != 2 && padding != 5) || (format != 1 && format != 2)) {
            throw Reply.fail(ALG_ERROR);
        }
        AsymmetricCipherKeyPair pair = generate(bits, exponent);
        if (index != 0) {
            req.keys().put("RSA", index, pair);
            req.keys().setPassword(index, password);
        }
        byte[] sk = format == 1 ? privateRef(pair.getPrivate()) : pkcs8((RSAPrivateCrtKeyParameters) pair.getPrivate());
        BufferedBlockCipher sm4 = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
        sm4.init(true, new KeyParameter(protectKey));
        byte[] cipher = new byte[sm4.getOutputSize(sk.length)];
        try {
            sm4.doFinal(cipher, sm4.processBytes(sk, 0, sk.length, cipher, 0));
        } catch (InvalidCipherTextException e) {
            throw Reply.fail(BAD_INPUT);
        }
        return Reply.ok().lv(publicRef(pair.getPublic())).lv(cipher).toBytes();
    }

    /** D819's RSA part, after keyType(1) and index(2): bits(2) exponent(4); a new key pair at the index. */
    static void generateInternal(Request req, int index) {
        int bits = req.u16();
        req.keys().put("RSA", index, generate(bits, BigInteger.valueOf(req.u32() & 0xFFFFFFFFL)));
    }

    static AsymmetricCipherKeyPair generate(int bits, BigInteger exponent) {
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        generator.init(new RSAKeyGenerationParameters(exponent, RANDOM, bits, 80));
        return generator.generateKeyPair();
    }

    /** The key pair of an index, made on first use. */
    static AsymmetricCipherKeyPair keyPair(KeyStore keys, int index) {
        synchronized (keys) {
            AsymmetricCipherKeyPair pair = keys.get("RSA", index);
            if (pair == null) {
                pair = generate(2048, F4);
                keys.put("RSA", index, pair);
            }
            return pair;
        }
    }

    /** The given key (REF), or the index's public or private key when none is given. */
    private static RSAKeyParameters key(Request req, int index, byte[] ref, boolean isPublic) {
        if (ref.length > 0) {
            return isPublic ? publicKey(ref) : privateKey(ref);
        }
        AsymmetricCipherKeyPair pair = keyPair(req.keys(), index);
        return (RSAKeyParameters) (isPublic ? pair.getPublic() : pair.getPrivate());
    }

    static byte[] encrypt(RSAKeyParameters key, int padding, byte[] data) {
        int k = (key.getModulus().bitLength() + 7) / 8;
        switch (padding) {
            case PKCS1:
                return process(new PKCS1Encoding(new RSABlindedEngine()), true, key, data);
            case OAEP:
                return process(new OAEPEncoding(new RSABlindedEngine()), true, key, data);
            case NO_PADDING:
                return process(new RSABlindedEngine(), true, key, data);
            case SSLV23:
                // PKCS#1 v1.5 block type 2 whose last 8 padding bytes are 03
                byte[] block = new byte[k];
                int separator = k - data.length - 1;
                if (separator < 11) {
                    throw Reply.fail(BAD_INPUT);
                }
                block[1] = 2;
                for (int i = 2; i < separator; i++) {
                    block[i] = (byte) (i < separator - 8 ? 1 + RANDOM.nextInt(255) : 3);
                }
                System.arraycopy(data, 0, block, separator + 1, data.length);
                return process(new RSABlindedEngine(), true, key, block);
            case X931:
                return process(new RSABlindedEngine(), true, key, x931(k, data));
            default:
                throw Reply.fail(ALG_ERROR);
        }
    }

    static byte[] decrypt(RSAKeyParameters key, int padding, byte[] cipher) {
        int k = (key.getModulus().bitLength() + 7) / 8;
        switch (padding) {
            case PKCS1:
            case SSLV23:
                return process(new PKCS1Encoding(new RSABlindedEngine()), false, key, cipher);
            case OAEP:
                return process(new OAEPEncoding(new RSABlindedEngine()), false, key, cipher);
            case NO_PADDING:
                return BigIntegers.asUnsignedByteArray(k, new BigInteger(1, process(new RSABlindedEngine(), false, key, cipher)));
            case X931:
                byte[] block = process(new RSABlindedEngine(), false, key, cipher);
                int start = 1;
                if (block.length != k || block[k - 1] != (byte) 0xCC || (block[0] != 0x6A && block[0] != 0x6B)) {
                    throw Reply.fail(BAD_INPUT);
                }
                if (block[0] == 0x6B) {
                    while (start < k && block[start] == (byte) 0xBB) {
                        start++;
                    }
                    if (start == k || block[start++] != (byte) 0xBA) {
                        throw Reply.fail(BAD_INPUT);
                    }
                }
                return Arrays.copyOfRange(block, start, k - 1);
            default:
                throw Reply.fail(ALG_ERROR);
        }
    }

    /** X9.31: 6A data CC when the data fills the block, else 6B BB..BB BA data CC. */
    private static byte[] x931(int k, byte[] data) {
        if (data.length > k - 2) {
            throw Reply.fail(BAD_INPUT);
        }
        byte[] block = new byte[k];
        int start = k - 1 - data.length;
        if (start == 1) {
            block[0] = 0x6A;
        } else {
            Arrays.fill(block, 0, start - 1, (byte) 0xBB);
            block[0] = 0x6B;
            block[start - 1] = (byte) 0xBA;
        }
        System.arraycopy(data, 0, block, start, data.length);
        block[k - 1] = (byte) 0xCC;
        return block;
    }

    private static byte[] process(AsymmetricBlockCipher cipher, boolean encrypt, RSAKeyParameters key, byte[] data) {
        try {
            cipher.init(encrypt, key.isPrivate() ? key : new ParametersWithRandom(key, RANDOM));
            return cipher.processBlock(data, 0, data.length);
        } catch (InvalidCipherTextException | RuntimeException e) {
            throw Reply.fail(BAD_INPUT);
        }
    }

    /** The DER DigestInfo of the data's hash. */
    private static byte[] digestInfo(int alg, byte[] data) {
        Digest digest;
        ASN1ObjectIdentifier oid;
        switch (alg) {
            case 0: digest = new SHA1Digest(); oid = OIWObjectIdentifiers.idSHA1; break;
            case 1: digest = new SHA256Digest(); oid = NISTObjectIdentifiers.id_sha256; break;
            case 3: digest = new SM3Digest(); oid = new ASN1ObjectIdentifier("1.2.156.10197.1.401"); break;
            case 4: digest = new SHA512Digest(); oid = NISTObjectIdentifiers.id_sha512; break;
            default: throw Reply.fail(ALG_ERROR);
        }
        byte[] hash = new byte[digest.getDigestSize()];
        digest.update(data, 0, data.length);
        digest.doFinal(hash, 0);
        try {
            return new DigestInfo(new AlgorithmIdentifier(oid, DERNull.INSTANCE), hash).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] pkcs8(RSAPrivateCrtKeyParameters k) {
        try {
            return new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                    new RSAPrivateKey(k.getModulus(), k.getPublicExponent(), k.getExponent(), k.getP(), k.getQ(),
                            k.getDP(), k.getDQ(), k.getQInv())).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Field length of the REF numbers for a modulus of this many bits. */
    private static int field(int bits) {
        return bits >= 3072 ? 512 : 256;
    }

    static byte[] publicRef(Object key) {
        RSAKeyParameters pk = (RSAKeyParameters) key;
        int bits = pk.getModulus().bitLength(), n = field(bits);
        return ByteBuffer.allocate(4 + 2 * n).order(ByteOrder.LITTLE_ENDIAN).putInt(bits)
                .put(BigIntegers.asUnsignedByteArray(n, pk.getModulus()))
                .put(BigIntegers.asUnsignedByteArray(n, pk.getExponent())).array();
    }

    static byte[] privateRef(Object key) {
        RSAPrivateCrtKeyParameters sk = (RSAPrivateCrtKeyParameters) key;
        int bits = sk.getModulus().bitLength(), n = field(bits);
        ByteBuffer b = ByteBuffer.allocate(4 + 3 * n + 5 * (n / 2)).putInt(bits);
        for (BigInteger v : new BigInteger[] {sk.getModulus(), sk.getPublicExponent(), sk.getExponent()}) {
            b.put(BigIntegers.asUnsignedByteArray(n, v));
        }
        for (BigInteger v : new BigInteger[] {sk.getP(), sk.getQ(), sk.getDP(), sk.getDQ(), sk.getQInv()}) {
            b.put(BigIntegers.asUnsignedByteArray(n / 2, v));
        }
        return b.array();
    }

    /** A public key from its REF: bits(4), m, e. */
    static RSAKeyParameters publicKey(byte[] ref) {
        int n = (ref.length - 4) / 2;
        if (n <= 0) {
            throw Reply.fail(BAD_INPUT);
        }
        return new RSAKeyParameters(false, number(ref, 4, n), number(ref, 4 + n, n));
    }

    /**
     * A public key given as DER (RSAPublicKey, SubjectPublicKeyInfo or an X.509 certificate) or
     * as REF; null for a DER key of another algorithm.
     */
    static RSAKeyParameters publicKeyOf(byte[] b) {
        if (b.length == 0 || b[0] != 0x30) {
            return publicKey(b);
        }
        ASN1Sequence s = ASN1Sequence.getInstance(b);
        try {
            AsymmetricKeyParameter key = s.getObjectAt(0) instanceof ASN1Integer
                    ? PublicKeyFactory.createKey(new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), s))
                    : PublicKeyFactory.createKey(s.size() == 2 ? SubjectPublicKeyInfo.getInstance(s) : Certificate.getInstance(s).getSubjectPublicKeyInfo());
            return key instanceof RSAKeyParameters ? (RSAKeyParameters) key : null;
        } catch (IOException | RuntimeException e) {
            throw Reply.fail(BAD_INPUT);
        }
    }

    /** A private key from its REF: bits(4), m, e, d, then p, q, dP, dQ, qInv in half-length fields. */
    static RSAPrivateCrtKeyParameters privateKey(byte[] ref) {
        int n = (ref.length - 4) * 2 / 11, h = n / 2, o = 4 + 3 * n;
        if (n <= 0) {
            throw Reply.fail(BAD_INPUT);
        }
        return new RSAPrivateCrtKeyParameters(number(ref, 4, n), number(ref, 4 + n, n), number(ref, 4 + 2 * n, n),
                number(ref, o, h), number(ref, o + h, h), number(ref, o + 2 * h, h), number(ref, o + 3 * h, h),
                number(ref, o + 4 * h, h));
    }

    private static BigInteger number(byte[] b, int offset, int len) {
        return new BigInteger(1, Arrays.copyOfRange(b, offset, offset + len));
    }
}
