/*
 * Stand-in for the HSM: SM2 key pairs and SM2 encryption. 20 makes a key pair, 21 exports the
 * public key of an index, 22 encrypts with an index's or a given public key (the SM2 scheme on
 * the curve the command names, C1 x y of that curve's length), 23 decrypts with
 * an index's or a given private key, D806 decrypts with an index's key after checking its
 * password. Index key pairs are made on first use. Ciphers are in the device's (WST) format
 * x(32) y(32) C2 C3(32), the one CommonUtil.SM2CipherGBtoWST gives.
 */
package stubs.hsm;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.BigIntegers;

public class Sm2Commands {

    /** 用户存储区中无密钥, 输入数据出错 (HSMResponseData). */
    static final int NO_KEY = 0x0C, BAD_INPUT = 0x0F;

    private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");
    static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE);
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(HsmStub hsm) {
        hsm.on("20", Sm2Commands::generateKeyPair);
        hsm.on("21", Sm2Commands::exportPublicKey);
        hsm.on("22", Sm2Commands::encrypt);
        hsm.on("23", Sm2Commands::decrypt);
        hsm.on("D806", Sm2Commands::decryptWithPassword);
    }

    /** 20 algId(2) bits(2): 0x54, pkLen(2), pk(bits(4) x y), skLen(2), sk(bits(4) d). */
    static byte[] generateKeyPair(Request req) {
        AsymmetricCipherKeyPair pair = newKeyPair();
        byte[] d = BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) pair.getPrivate()).getD());
        return Reply.ok().lv(publicKeyRef(pair)).lv(withBits(d)).toBytes();
    }

    /** 21 index(2): 0x54, len(2), bits(4) x y. */
    static byte[] exportPublicKey(Request req) {
        return Reply.ok().lv(publicKeyRef(keyPair(req.keys(), req.u16()))).toBytes();
    }

    /** 22 index(2) curve(2) pkLen(2) dataLen(2) [pk: bits(4) x y] data: 0x54, len(2), cipher; a given pk is on the curve (EccCommands' ids). */
    static byte[] encrypt(Request req) {
        int index = req.u16();
        int curve = req.u16();
        req.u16();
        int dataLen = req.u16();
        byte[] pk = req.bytes(req.remaining() - dataLen);
        byte[] data = req.bytes(dataLen);
        ECPublicKeyParameters key = pk.length > 0
                ? EccCommands.publicKey(pk, EccCommands.domain(curve))
                : (ECPublicKeyParameters) keyPair(req.keys(), index).getPublic();
        return Reply.ok().lv(encrypt(key, data)).toBytes();
    }

    /** SM2 encryption in the device's format x y C2 C3. */
    static byte[] encrypt(ECPublicKeyParameters key, byte[] data) {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
        engine.init(true, new ParametersWithRandom(key, RANDOM));
        try {
            byte[] cipher = engine.processBlock(data, 0, data.length);
            return Arrays.copyOfRange(cipher, 1, cipher.length);
        } catch (InvalidCipherTextException e) {
            throw Reply.fail(BAD_INPUT);
        }
    }

    /** 23 index(2) encMode(2) skLen(2) dataLen(2) [sk: bits(4) d] cipher: 0x54, len(2), plain. */
    static byte[] decrypt(Request req) {
        int index = req.u16();
        req.u16();
        req.u16();
        int dataLen = req.u16();
        byte[] sk = req.bytes(req.remaining() - dataLen);
        byte[] cipher = req.bytes(dataLen);
        ECPrivateKeyParameters key = sk.length > 0
                ? new ECPrivateKeyParameters(new BigInteger(1, Arrays.copyOfRange(sk, sk.length - 32, sk.length)), DOMAIN)
                : (ECPrivateKeyParameters) keyPair(req.keys(), index).getPrivate();
        return Reply.ok().lv(decrypt(key, cipher)).toBytes();
    }

    /** D806 format(2) index(2) password dataLen(2) cipher: 0x54, len(2), plain. The password has no length: it is what lies between. */
    static byte[] decryptWithPassword(Request req) {
        req.u16();
        int index = req.u16();
        byte[] rest = req.rest();
        int pwLen = 0;
        while (pwLen + 2 <= rest.length
                && (((rest[pwLen] & 0xFF) << 8) | (rest[pwLen + 1] & 0xFF)) != rest.length - pwLen - 2) {
            pwLen++;
        }
        if (pwLen + 2 > rest.length) {
            throw Reply.fail(BAD_INPUT);
        }
        String password = new String(rest, 0, pwLen, StandardCharsets.US_ASCII);
        if (!password.equals(req.keys().password(index))) {
            throw Reply.fail(BasicCommands.WRONG_PASSWORD);
        }
        byte[] cipher = Arrays.copyOfRange(rest, pwLen + 2, rest.length);
        return Reply.ok().lv(decrypt((ECPrivateKeyParameters) keyPair(req.keys(), index).getPrivate(), cipher)).toBytes();
    }

    static byte[] decrypt(ECPrivateKeyParameters key, byte[] wstCipher) {
        byte[] cipher = new byte[wstCipher.length + 1];
        cipher[0] = 0x04;
        System.arraycopy(wstCipher, 0, cipher, 1, wstCipher.length);
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
        engine.init(false, key);
        try {
            return engine.processBlock(cipher, 0, cipher.length);
        } catch (InvalidCipherTextException | RuntimeException e) {
            throw Reply.fail(BAD_INPUT);
        }
    }

    /** The key pair of an index, made on first use. */
    static AsymmetricCipherKeyPair keyPair(KeyStore keys, int index) {
        synchronized (keys) {
            AsymmetricCipherKeyPair pair = keys.get("SM2", index);
            if (pair == null) {
                pair = newKeyPair();
                keys.put("SM2", index, pair);
            }
            return pair;
        }
    }

    static AsymmetricCipherKeyPair newKeyPair() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN, RANDOM));
        return generator.generateKeyPair();
    }

    /** bits(4) x(32) y(32), as BaseHsmApiService.buildSM2RefPublicKey reads it. */
    static byte[] publicKeyRef(AsymmetricCipherKeyPair pair) {
        byte[] point = ((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false);
        return withBits(Arrays.copyOfRange(point, 1, point.length));
    }

    /** The device's key structure: bits(4) = 256 and the key. */
    static byte[] withBits(byte[] key) {
        return ByteBuffer.allocate(4 + key.length).putInt(256).put(key).array();
    }
}
