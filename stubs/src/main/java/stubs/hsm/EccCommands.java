/*
 * Stand-in for the HSM: SM2 signatures, key agreement and key pairs, ECC on named curves,
 * IBK key pairs and the access right by key type.
 * 24 signs a digest (the e of GM/T 0003, e.g. the SM3 hash with the Z value) with an index's
 * or a given private key, 25/D835 verify r|s; 30, 26 and 31 are the SM2 key agreement (the
 * agreed key stays on the device under a new handle); 2E re-encrypts an SM2 cipher from an
 * index's key to a given public key; 0F03/0F04 get and release the access right; D822 makes
 * an IBK key pair whose private key leaves the device under its master key, D825 one stored
 * at an index, D823/D824 sign and verify with SM3 and a user id; D836/D837 are ECDH;
 * D838 exports an index's key pair and DA07 makes one, both under a session key (SM4 or AES
 * ECB, PKCS#7 unless the padding id is 1); DA1B opens a GM/T 0018 key pair envelope.
 * Curves: 6 is SM2, the others the OpenSSL ids of ECCCurveIdEnum (ECDSA there). Keys by index
 * are kind "SM2" of the {@link KeyStore}; public keys go out as bits(4) x y, signatures as r|s.
 */
package stubs.hsm;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.agreement.SM2KeyExchange;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.SM2KeyExchangePrivateParameters;
import org.bouncycastle.crypto.params.SM2KeyExchangePublicParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

public class EccCommands {

    /** 用户存储区中无密钥, 输入数据出错, 算法标志错, 公钥验证签名验证错误 (HSMResponseData). */
    static final int NO_KEY = 0x0C, BAD_INPUT = 0x0F, ALG_ERROR = 0x2F, VERIFY_FAILED = 0x1ED4;

    static final int SM2_CURVE = 6, NOT_PADDING = 1;

    private static final Map<Integer, String> CURVES = Map.ofEntries(Map.entry(415, "prime256v1"),
            Map.entry(704, "secp112r1"), Map.entry(705, "secp112r2"), Map.entry(706, "secp128r1"),
            Map.entry(707, "secp128r2"), Map.entry(708, "secp160k1"), Map.entry(709, "secp160r1"),
            Map.entry(710, "secp160r2"), Map.entry(711, "secp192k1"), Map.entry(712, "secp224k1"),
            Map.entry(713, "secp224r1"), Map.entry(714, "secp256k1"), Map.entry(715, "secp384r1"),
            Map.entry(716, "secp521r1"), Map.entry(927, "brainpoolP256r1"), Map.entry(958, "FRP256v1"));

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The device's master key, under which IBK private keys leave it. */
    private final byte[] masterKey = new byte[16];

    /** An SM2 key agreement begun by 30: the sponsor's index, key length, id and temporary key. */
    private static class Agreement {
        final int index, bits;
        final byte[] id;
        final AsymmetricCipherKeyPair temp;

        Agreement(int index, int bits, byte[] id, AsymmetricCipherKeyPair temp) {
            this.index = index;
            this.bits = bits;
            this.id = id;
            this.temp = temp;
        }
    }

    static void register(HsmStub hsm) {
        EccCommands group = new EccCommands();
        RANDOM.nextBytes(group.masterKey);
        hsm.on("24", EccCommands::sign);
        hsm.on("25", EccCommands::verify);
        hsm.on("D835", EccCommands::verify);
        hsm.on("30", EccCommands::agreementData);
        hsm.on("26", EccCommands::agreeAsResponder);
        hsm.on("31", EccCommands::agreeAsSponsor);
        hsm.on("2E", EccCommands::exchangeEnvelope);
        hsm.on("0F03", EccCommands::getAccessRight);
        hsm.on("0F04", EccCommands::releaseAccessRight);
        hsm.on("D822", group::generateIbk);
        hsm.on("D823", group::signIbk);
        hsm.on("D824", EccCommands::verifyIbk);
        hsm.on("D825", EccCommands::generateIbkAtIndex);
        hsm.on("D836", EccCommands::agreeWithTempKey);
        hsm.on("D837", EccCommands::agreeWithIndex);
        hsm.on("D838", EccCommands::exportKeyPair);
        hsm.on("DA07", EccCommands::generateUnderSessionKey);
        hsm.on("DA1B", EccCommands::openEnvelope);
    }

    // ---- keys -----------------------------------------------------------------------------

    static ECDomainParameters domain(int curveId) {
        if (curveId == SM2_CURVE) {
            return Sm2Commands.DOMAIN;
        }
        String name = CURVES.get(curveId);
        if (name == null) {
            throw Reply.fail(ALG_ERROR);
        }
        return new ECDomainParameters(ECNamedCurveTable.getByName(name));
    }

    private static int length(ECDomainParameters d) {
        return (d.getCurve().getFieldSize() + 7) / 8;
    }

    /** A public key from 04 x y, x y or bits(4) x y. */
    static ECPublicKeyParameters publicKey(byte[] pk, ECDomainParameters d) {
        int len = length(d);
        byte[] point = pk.length == 2 * len + 1 ? pk : Arrays.prepend(Arrays.copyOfRange(pk, pk.length - 2 * len, pk.length), (byte) 4);
        return new ECPublicKeyParameters(d.getCurve().decodePoint(point), d);
    }

    /** A private key from d or bits(4) d. */
    static ECPrivateKeyParameters privateKey(byte[] sk, ECDomainParameters d) {
        return new ECPrivateKeyParameters(new BigInteger(1, Arrays.copyOfRange(sk, sk.length - length(d), sk.length)), d);
    }

    /** bits(4) x y. */
    static byte[] publicRef(AsymmetricCipherKeyPair pair) {
        ECPublicKeyParameters pk = (ECPublicKeyParameters) pair.getPublic();
        byte[] point = pk.getQ().getEncoded(false);
        return ByteBuffer.allocate(3 + point.length).putInt(pk.getParameters().getCurve().getFieldSize())
                .put(point, 1, point.length - 1).array();
    }

    private static byte[] privateBytes(AsymmetricCipherKeyPair pair) {
        ECPrivateKeyParameters sk = (ECPrivateKeyParameters) pair.getPrivate();
        return BigIntegers.asUnsignedByteArray(length(sk.getParameters()), sk.getD());
    }

    static AsymmetricCipherKeyPair generate(ECDomainParameters d) {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(d, RANDOM));
        return generator.generateKeyPair();
    }

    private static AsymmetricCipherKeyPair pair(Request req, int index) {
        return Sm2Commands.keyPair(req.keys(), index);
    }

    private static byte[] sessionKey(Request req, int handle) {
        Object key = req.keys().byHandle(handle);
        if (!(key instanceof byte[])) {
            throw Reply.fail(NO_KEY);
        }
        return (byte[]) key;
    }

    private static byte[] handle(int handle) {
        return new byte[] {(byte) (handle >> 8), (byte) handle};
    }

    private static void checkPassword(Request req, int index, byte[] password) {
        if (!new String(password, StandardCharsets.US_ASCII).equals(req.keys().password(index))) {
            throw Reply.fail(BasicCommands.WRONG_PASSWORD);
        }
    }

    /** SM4 (0x401, 0x402, 0x4403) or AES (0x201, 0x202, 0x6203) in ECB, PKCS#7 unless padding is 1. */
    static byte[] crypt(boolean encrypt, byte[] key, int alg, int padding, byte[] data) {
        BlockCipher engine;
        if (alg == 0x401 || alg == 0x402 || alg == 0x4403) {
            engine = new SM4Engine();
        } else if (alg == 0x201 || alg == 0x202 || alg == 0x6203) {
            engine = AESEngine.newInstance();
        } else {
            throw Reply.fail(ALG_ERROR);
        }
        BufferedBlockCipher cipher = padding == NOT_PADDING ? new DefaultBufferedBlockCipher(engine)
                : new PaddedBufferedBlockCipher(engine, new PKCS7Padding());
        cipher.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        try {
            int n = cipher.processBytes(data, 0, data.length, out, 0);
            return Arrays.copyOf(out, n + cipher.doFinal(out, n));
        } catch (InvalidCipherTextException | RuntimeException e) {
            throw Reply.fail(BAD_INPUT);
        }
    }

    // ---- signatures -----------------------------------------------------------------------

    private static boolean isSm2(ECDomainParameters d) {
        return d.getCurve().equals(Sm2Commands.DOMAIN.getCurve());
    }

    /** r|s over the digest e: SM2 on the SM2 curve, ECDSA on the others. */
    static byte[] sign(ECPrivateKeyParameters sk, byte[] e) {
        ECDomainParameters p = sk.getParameters();
        BigInteger n = p.getN(), d = sk.getD();
        if (!isSm2(p)) {
            ECDSASigner signer = new ECDSASigner();
            signer.init(true, new ParametersWithRandom(sk, RANDOM));
            BigInteger[] rs = signer.generateSignature(e);
            return Arrays.concatenate(BigIntegers.asUnsignedByteArray(length(p), rs[0]), BigIntegers.asUnsignedByteArray(length(p), rs[1]));
        }
        while (true) {
            BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
            BigInteger r = new BigInteger(1, e).add(p.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
            if (r.signum() == 0 || r.add(k).equals(n)) {
                continue;
            }
            BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
            if (s.signum() != 0) {
                return Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, r), BigIntegers.asUnsignedByteArray(32, s));
            }
        }
    }

    static boolean verify(ECPublicKeyParameters pk, byte[] e, byte[] signature) {
        ECDomainParameters p = pk.getParameters();
        int half = signature.length / 2;
        BigInteger n = p.getN(), r = new BigInteger(1, Arrays.copyOfRange(signature, 0, half)),
                s = new BigInteger(1, Arrays.copyOfRange(signature, half, signature.length));
        if (!isSm2(p)) {
            ECDSASigner verifier = new ECDSASigner();
            verifier.init(false, pk);
            return verifier.verifySignature(e, r, s);
        }
        BigInteger t = r.add(s).mod(n);
        if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0 || t.signum() == 0) {
            return false;
        }
        ECPoint point = ECAlgorithms.sumOfTwoMultiplies(p.getG(), s, pk.getQ(), t).normalize();
        return new BigInteger(1, e).add(point.getAffineXCoord().toBigInteger()).mod(n).equals(r);
    }

    /** 24 index(2) curve(2) skLen(2) dataLen(2) [sk] data: 0x54, len(2), r|s. */
    static byte[] sign(Request req) {
        int index = req.u16(), curve = req.u16(), skLen = req.u16(), dataLen = req.u16();
        ECPrivateKeyParameters sk = skLen > 0 ? privateKey(req.bytes(skLen), domain(curve))
                : (ECPrivateKeyParameters) pair(req, index).getPrivate();
        return Reply.ok().lv(sign(sk, req.bytes(dataLen))).toBytes();
    }

    /** 25, D835 index(2) curve(2) pkLen(2) dataLen(2) sigLen(2) [pk] data signature: 0x54 when it holds. */
    static byte[] verify(Request req) {
        int index = req.u16(), curve = req.u16(), pkLen = req.u16(), dataLen = req.u16(), sigLen = req.u16();
        ECPublicKeyParameters pk = pkLen > 0 ? publicKey(req.bytes(pkLen), domain(curve))
                : (ECPublicKeyParameters) pair(req, index).getPublic();
        if (!verify(pk, req.bytes(dataLen), req.bytes(sigLen))) {
            throw Reply.fail(VERIFY_FAILED);
        }
        return Reply.ok().toBytes();
    }

    // ---- SM2 key agreement and envelope ------------------------------------------------------

    private static byte[] agree(boolean sponsor, AsymmetricCipherKeyPair own, AsymmetricCipherKeyPair temp, byte[] ownId,
                                byte[] peerPk, byte[] peerTempPk, byte[] peerId, int bits) {
        SM2KeyExchange exchange = new SM2KeyExchange();
        exchange.init(new ParametersWithID(new SM2KeyExchangePrivateParameters(sponsor,
                (ECPrivateKeyParameters) own.getPrivate(), (ECPrivateKeyParameters) temp.getPrivate()), ownId));
        return exchange.calculateKey(bits, new ParametersWithID(new SM2KeyExchangePublicParameters(
                publicKey(peerPk, Sm2Commands.DOMAIN), publicKey(peerTempPk, Sm2Commands.DOMAIN)), peerId));
    }

    /** 30 index(2) bits(2) idLen(2) id: 0x54 and, each with a u16 length, the agreement handle, the public and the temporary public key. */
    static byte[] agreementData(Request req) {
        int index = req.u16(), bits = req.u16();
        Agreement agreement = new Agreement(index, bits, req.lv(), generate(Sm2Commands.DOMAIN));
        int handle = req.keys().addHandle(agreement);
        return Reply.ok().lv(handle(handle)).lv(publicRef(pair(req, index))).lv(publicRef(agreement.temp)).toBytes();
    }

    /**
     * 26 index(2) bits(2) responderIdLen(2) sponsorIdLen(2) pkLen(2) tempPkLen(2) responderId sponsorId
     * sponsorPk sponsorTempPk: 0x54 and, each with a u16 length, the agreed key's handle, the public and
     * the temporary public key.
     */
    static byte[] agreeAsResponder(Request req) {
        int index = req.u16(), bits = req.u16(), idLen = req.u16(), sponsorIdLen = req.u16(), pkLen = req.u16(), tempLen = req.u16();
        byte[] id = req.bytes(idLen), sponsorId = req.bytes(sponsorIdLen);
        AsymmetricCipherKeyPair own = pair(req, index), temp = generate(Sm2Commands.DOMAIN);
        byte[] key = agree(false, own, temp, id, req.bytes(pkLen), req.bytes(tempLen), sponsorId, bits);
        return Reply.ok().lv(handle(req.keys().addHandle(key))).lv(publicRef(own)).lv(publicRef(temp)).toBytes();
    }

    /** 31 handle(2) pkLen(2) tempPkLen(2) responderIdLen(2) responderId pk tempPk: 0x54 and the agreed key's handle(2). */
    static byte[] agreeAsSponsor(Request req) {
        int handle = req.u16(), pkLen = req.u16(), tempLen = req.u16();
        Object context = req.keys().byHandle(handle);
        if (!(context instanceof Agreement)) {
            throw Reply.fail(NO_KEY);
        }
        Agreement a = (Agreement) context;
        byte[] responderId = req.lv();
        byte[] key = agree(true, pair(req, a.index), a.temp, a.id, req.bytes(pkLen), req.bytes(tempLen), responderId, a.bits);
        req.keys().removeHandle(handle);
        return Reply.ok().u16(req.keys().addHandle(key)).toBytes();
    }

    /** 2E index(2) alg(2) pkLen(2) dataLen(2) pk cipher: 0x54, len(2), the cipher under pk. */
    static byte[] exchangeEnvelope(Request req) {
        int index = req.u16();
        req.u16();
        int pkLen = req.u16(), dataLen = req.u16();
        ECPublicKeyParameters pk = publicKey(req.bytes(pkLen), Sm2Commands.DOMAIN);
        byte[] plain = Sm2Commands.decrypt((ECPrivateKeyParameters) pair(req, index).getPrivate(), req.bytes(dataLen));
        return Reply.ok().lv(Sm2Commands.encrypt(pk, plain)).toBytes();
    }

    /** 0F03 index(2) keyType(2) pwdLen(2) pwd: the access right of the index on this connection. */
    static byte[] getAccessRight(Request req) {
        int index = req.u16();
        req.u16();
        checkPassword(req, index, req.lv());
        req.rights().add(index);
        return Reply.ok().toBytes();
    }

    /** 0F04 index(2) keyType(2). */
    static byte[] releaseAccessRight(Request req) {
        req.rights().remove(req.u16());
        return Reply.ok().toBytes();
    }

    // ---- IBK --------------------------------------------------------------------------------

    /** D822 alg(2) modLen(2) index(2) pkLen(2) idLen(2) appendLen(2) ...: 0x54, pkLen(2), skLen(2), pk, d under the master key. */
    private byte[] generateIbk(Request req) {
        AsymmetricCipherKeyPair pair = generate(Sm2Commands.DOMAIN);
        byte[] pk = publicRef(pair), sk = crypt(true, masterKey, 0x401, NOT_PADDING, privateBytes(pair));
        return Reply.ok().u16(pk.length).u16(sk.length).bytes(pk).bytes(sk).toBytes();
    }

    /** D823 index(2) alg(2) skLen(2) dataLen(2) idLen(2) [sk under the master key] data id: 0x54, len(2), r|s (SM3 with the id). */
    private byte[] signIbk(Request req) {
        int index = req.u16();
        req.u16();
        int skLen = req.u16(), dataLen = req.u16(), idLen = req.u16();
        ECPrivateKeyParameters sk = skLen > 0
                ? privateKey(crypt(false, masterKey, 0x401, NOT_PADDING, req.bytes(skLen)), Sm2Commands.DOMAIN)
                : (ECPrivateKeyParameters) pair(req, index).getPrivate();
        byte[] data = req.bytes(dataLen);
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(true, new ParametersWithID(new ParametersWithRandom(sk, RANDOM), req.bytes(idLen)));
        signer.update(data, 0, data.length);
        try {
            return Reply.ok().lv(signer.generateSignature()).toBytes();
        } catch (CryptoException e) {
            throw Reply.fail(BAD_INPUT);
        }
    }

    /** D824 index(2) alg(2) pkLen(2) dataLen(2) idLen(2) sigLen(2) [pk] data id signature: 0x54 when it holds. */
    static byte[] verifyIbk(Request req) {
        int index = req.u16();
        req.u16();
        int pkLen = req.u16(), dataLen = req.u16(), idLen = req.u16(), sigLen = req.u16();
        ECPublicKeyParameters pk = pkLen > 0 ? publicKey(req.bytes(pkLen), Sm2Commands.DOMAIN)
                : (ECPublicKeyParameters) pair(req, index).getPublic();
        byte[] data = req.bytes(dataLen);
        SM2Signer verifier = new SM2Signer(PlainDSAEncoding.INSTANCE);
        verifier.init(false, new ParametersWithID(pk, req.bytes(idLen)));
        verifier.update(data, 0, data.length);
        if (!verifier.verifySignature(req.bytes(sigLen))) {
            throw Reply.fail(VERIFY_FAILED);
        }
        return Reply.ok().toBytes();
    }

    /** D825 1(2) alg(2) modLen(2) index(2) ...: a new key pair at the index; 0x54, len(2), its public key. */
    static byte[] generateIbkAtIndex(Request req) {
        req.u16();
        req.u16();
        req.u16();
        AsymmetricCipherKeyPair pair = generate(Sm2Commands.DOMAIN);
        req.keys().put("SM2", req.u16(), pair);
        return Reply.ok().lv(publicRef(pair)).toBytes();
    }

    // ---- ECDH and key pairs under a session key -----------------------------------------------

    private static byte[] agreement(AsymmetricCipherKeyPair own, ECPublicKeyParameters peer) {
        ECDHBasicAgreement agreement = new ECDHBasicAgreement();
        agreement.init(own.getPrivate());
        return BigIntegers.asUnsignedByteArray(length(peer.getParameters()), agreement.calculateAgreement(peer));
    }

    /** D836 curve(2) pkLen(2) pk: 0x54, tempPkLen(2), keyLen(2), the temporary public key and the shared x. */
    static byte[] agreeWithTempKey(Request req) {
        ECDomainParameters d = domain(req.u16());
        ECPublicKeyParameters peer = publicKey(req.lv(), d);
        AsymmetricCipherKeyPair temp = generate(d);
        byte[] pk = publicRef(temp), key = agreement(temp, peer);
        return Reply.ok().u16(pk.length).u16(key.length).bytes(pk).bytes(key).toBytes();
    }

    /** D837 index(2) pkLen(2) pk: 0x54, len(2), the shared x of the index's key and pk. */
    static byte[] agreeWithIndex(Request req) {
        AsymmetricCipherKeyPair own = pair(req, req.u16());
        ECPublicKeyParameters peer = publicKey(req.lv(), ((ECPublicKeyParameters) own.getPublic()).getParameters());
        return Reply.ok().lv(agreement(own, peer)).toBytes();
    }

    /**
     * D838 handle(2) alg(2) index(2) pwdLen(2) mode(2) pwd: mode 0 0x54, len(2), the public key under
     * the session key; mode 1 0x54, pkLen(2), skLen(2), the public key and d under the session key.
     */
    static byte[] exportKeyPair(Request req) {
        byte[] key = sessionKey(req, req.u16());
        int alg = req.u16(), index = req.u16(), pwdLen = req.u16(), mode = req.u16();
        checkPassword(req, index, req.bytes(pwdLen));
        AsymmetricCipherKeyPair pair = pair(req, index);
        if (mode == 0) {
            return Reply.ok().lv(crypt(true, key, alg, 0, publicRef(pair))).toBytes();
        }
        byte[] pk = publicRef(pair), sk = crypt(true, key, alg, 0, privateBytes(pair));
        return Reply.ok().u16(pk.length).u16(sk.length).bytes(pk).bytes(sk).toBytes();
    }

    /**
     * DA07 curve(2) 256(2) index(2) pwdLen(2) handle(2) alg(2) padding(2) pwd: a new key pair at the
     * index with that password; 0x54 and, each with a u16 length, the public key under the session
     * key, the public key, d under the session key and the SM3 hash of the public key.
     */
    static byte[] generateUnderSessionKey(Request req) {
        ECDomainParameters d = domain(req.u16());
        req.u16();
        int index = req.u16(), pwdLen = req.u16();
        byte[] key = sessionKey(req, req.u16());
        int alg = req.u16(), padding = req.u16();
        AsymmetricCipherKeyPair pair = generate(d);
        req.keys().put("SM2", index, pair);
        req.keys().setPassword(index, new String(req.bytes(pwdLen), StandardCharsets.US_ASCII));
        byte[] pk = publicRef(pair), hash = new byte[32];
        SM3Digest sm3 = new SM3Digest();
        sm3.update(pk, 0, pk.length);
        sm3.doFinal(hash, 0);
        return Reply.ok().lv(crypt(true, key, alg, padding, pk)).lv(pk)
                .lv(crypt(true, key, alg, padding, privateBytes(pair))).lv(hash).toBytes();
    }

    /**
     * DA1B format(2) index(2) alg(2) padding(2) keyLen(2) envLen(2) key env: the GM/T 0018 envelope
     * (format 0 and 2: x64 y64 M L C, 1: x32 y32 M L C) of a symmetric key under the index's public
     * key and d under that key; 0x54, pkLen(2), skLen(2), pk and d under that key again, in the
     * device's layout (d alone, 32 bytes).
     */
    static byte[] openEnvelope(Request req) {
        int format = req.u16(), index = req.u16(), alg = req.u16(), padding = req.u16(), keyLen = req.u16(), envLen = req.u16();
        byte[] c = req.bytes(keyLen);
        int n = format == 1 ? 32 : 64;
        byte[] wst = Arrays.concatenate(Arrays.copyOfRange(c, n - 32, n), Arrays.copyOfRange(c, 2 * n - 32, 2 * n),
                Arrays.copyOfRange(c, 2 * n + 36, c.length), Arrays.copyOfRange(c, 2 * n, 2 * n + 32));
        byte[] key = Sm2Commands.decrypt((ECPrivateKeyParameters) pair(req, index).getPrivate(), wst);
        ECPrivateKeyParameters sk = privateKey(crypt(false, key, alg, padding, req.bytes(envLen)), Sm2Commands.DOMAIN);
        AsymmetricCipherKeyPair pair = new AsymmetricCipherKeyPair(
                new ECPublicKeyParameters(Sm2Commands.DOMAIN.getG().multiply(sk.getD()).normalize(), Sm2Commands.DOMAIN), sk);
        byte[] pk = publicRef(pair), d = crypt(true, key, alg, padding, privateBytes(pair));
        return Reply.ok().u16(pk.length).u16(d.length).bytes(pk).bytes(d).toBytes();
    }
}
