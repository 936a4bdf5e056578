/*
 * Stand-in for the HSM: symmetric crypto with session keys (by handle), MAC and hashes.
 * 60 MAC, DA0D re-encrypt from one key to another, E8/E9/EA hash init/update/final
 * (contexts kept on the device), D808/D809/D80A the cross-session hash and HMAC (a
 * context that any connection may go on with), D80D the SM2/SM3 hash
 * or MAC of one packet. Algorithm ids: the SGD ids of 001_com (0x401/0x402 SM4, 0x201/0x202
 * AES, 0x301/0x302 3DES, ECB/CBC) and the device ids that DataConverUtil maps them to
 * (0x20/0x21 AES, 0x22/0x24 DES, 0x23/0x25 3DES, ECB/CBC); MAC ids 0x410 SM4, 0x210 AES,
 * 0x310 DES (an 8-byte key) or 3DES; hash ids 0 SHA1, 1 SHA256, 2 SM3 with the SM2 Z
 * value, 3 SM3, 4 SHA512, 5 EIA3 (D80D), 6 HMAC-SM3, 7 HMAC-SHA256.
 */
package stubs.hsm;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.ExtendedDigest;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.macs.Zuc128Mac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.BigIntegers;

public class SymCommands {

    /** 用户存储区中无密钥, 校验失败, 算法标志错, 密钥长度错, 输入数据长度错 (HSMResponseData). */
    static final int NO_KEY = 0x0C, CHECK_FAILED = 0x2D, ALG_ERROR = 0x2F, KEY_LEN_ERROR = 0x5F, DATA_LEN_ERROR = 0x68;

    private static final byte[] DEFAULT_USER_ID = "1234567812345678".getBytes(StandardCharsets.US_ASCII);

    private final Map<Integer, Digest> hashes = new ConcurrentHashMap<>();
    private final AtomicInteger nextHash = new AtomicInteger(1);
    private final Map<String, Cross> crosses = new ConcurrentHashMap<>();

    static void register(HsmStub hsm) {
        SymCommands group = new SymCommands();
        hsm.on("60", SymCommands::mac);
        hsm.on("DA0D", SymCommands::translate);
        hsm.on("E8", group::hashInit);
        hsm.on("E9", group::hashUpdate);
        hsm.on("EA", group::hashFinal);
        hsm.on("D808", group::crossInit);
        hsm.on("D809", group::crossUpdate);
        hsm.on("D80A", group::crossFinal);
        hsm.on("D80D", SymCommands::hashOnePacket);
    }

    /** The session key of a handle. */
    static byte[] sessionKey(Request req, int handle) {
        Object key = req.keys().byHandle(handle);
        if (!(key instanceof byte[])) {
            throw Reply.fail(NO_KEY);
        }
        return (byte[]) key;
    }

    static BlockCipher engine(int alg, int keyLen) {
        switch (alg) {
            case 0x401: case 0x402: case 0x410: case 0x4303: case 0x4403:
                return new SM4Engine();
            case 0x201: case 0x202: case 0x20: case 0x21: case 0x210: case 0x4304: case 0x4404: case 0x6203:
                return AESEngine.newInstance();
            case 0x301: case 0x302: case 0x22: case 0x23: case 0x24: case 0x25: case 0x310:
            case 0x4101: case 0x4103: case 0x4104: case 0x4203:
                return keyLen == 8 ? new DESEngine() : new DESedeEngine();
            default:
                throw Reply.fail(ALG_ERROR);
        }
    }

    static int blockSize(int alg) {
        return engine(alg, 16).getBlockSize();
    }

    private static boolean cbc(int alg) {
        return alg == 0x402 || alg == 0x202 || alg == 0x302 || alg == 0x21 || alg == 0x24 || alg == 0x25;
    }

    /** Encrypts or decrypts whole blocks, with no padding; CBC starts from iv (zeros if absent). */
    static byte[] crypt(boolean encrypt, int alg, byte[] key, byte[] iv, byte[] data) {
        BlockCipher engine = engine(alg, key.length);
        int n = engine.getBlockSize();
        if (data.length == 0 || data.length % n != 0) {
            throw Reply.fail(DATA_LEN_ERROR);
        }
        try {
            if (cbc(alg)) {
                engine = CBCBlockCipher.newInstance(engine);
                engine.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv(iv, n)));
            } else {
                engine.init(encrypt, new KeyParameter(key));
            }
        } catch (IllegalArgumentException e) {
            throw Reply.fail(KEY_LEN_ERROR);
        }
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += n) {
            engine.processBlock(data, i, out, i);
        }
        return out;
    }

    private static byte[] iv(byte[] iv, int n) {
        return iv == null || iv.length == 0 ? new byte[n] : Arrays.copyOf(iv, n);
    }

    /** The data with zeros added up to whole blocks of n bytes. */
    static byte[] zeroPad(byte[] data, int n) {
        return Arrays.copyOf(data, (data.length + n - 1) / n * n);
    }

    /** CBC-MAC of one block (ISO 9797-1, zero padding, method 1) from iv. */
    static byte[] mac(int alg, byte[] key, byte[] iv, byte[] data) {
        BlockCipher engine = engine(alg, key.length);
        Mac mac = new CBCBlockCipherMac(engine, engine.getBlockSize() * 8);
        try {
            mac.init(new ParametersWithIV(new KeyParameter(key), iv(iv, engine.getBlockSize())));
        } catch (IllegalArgumentException e) {
            throw Reply.fail(KEY_LEN_ERROR);
        }
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    /** 60 handle(2) alg(2) dataLen(2) iv data: 0x54 and the MAC (u16 length). */
    static byte[] mac(Request req) {
        byte[] key = sessionKey(req, req.u16());
        int alg = req.u16();
        int len = req.u16();
        byte[] iv = req.bytes(req.remaining() - len);
        return Reply.ok().lv(mac(alg, key, iv, req.rest())).toBytes();
    }

    /** DA0D handleA handleB algA algB ivALen ivBLen dataLen ivA ivB data: decrypted with A, encrypted with B. */
    static byte[] translate(Request req) {
        byte[] keyA = sessionKey(req, req.u16());
        byte[] keyB = sessionKey(req, req.u16());
        int algA = req.u16(), algB = req.u16();
        int ivALen = req.u16(), ivBLen = req.u16(), len = req.u16();
        byte[] ivA = req.bytes(ivALen), ivB = req.bytes(ivBLen);
        byte[] plain = crypt(false, algA, keyA, ivA, req.bytes(len));
        return Reply.ok().lv(crypt(true, algB, keyB, ivB, plain)).toBytes();
    }

    static Digest digest(int alg) {
        switch (alg) {
            case 0: return new SHA1Digest();
            case 1: case 7: return new SHA256Digest();
            case 2: case 3: case 6: return new SM3Digest();
            case 4: return new SHA512Digest();
            default: throw Reply.fail(ALG_ERROR);
        }
    }

    /** Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) of GM/T 0003, the default ID if none. */
    static byte[] z(ECPublicKeyParameters pk, byte[] id) {
        if (id == null || id.length == 0) {
            id = DEFAULT_USER_ID;
        }
        SM3Digest d = new SM3Digest();
        d.update((byte) (id.length * 8 >> 8));
        d.update((byte) (id.length * 8));
        d.update(id, 0, id.length);
        ECDomainParameters p = pk.getParameters();
        for (BigInteger v : List.of(p.getCurve().getA().toBigInteger(), p.getCurve().getB().toBigInteger(),
                p.getG().getAffineXCoord().toBigInteger(), p.getG().getAffineYCoord().toBigInteger(),
                pk.getQ().getAffineXCoord().toBigInteger(), pk.getQ().getAffineYCoord().toBigInteger())) {
            d.update(BigIntegers.asUnsignedByteArray(32, v), 0, 32);
        }
        byte[] z = new byte[32];
        d.doFinal(z, 0);
        return z;
    }

    private static byte[] doFinal(Digest d) {
        byte[] out = new byte[d.getDigestSize()];
        d.doFinal(out, 0);
        return out;
    }

    /** E8 alg(2) [alg 2: curve(2) index(2) pkLen(2) idLen(2) pk id]: 0x54 and the context id (2). */
    private byte[] hashInit(Request req) {
        int alg = req.u16();
        Digest d = digest(alg);
        if (alg == 2) {
            req.u16();
            int index = req.u16(), pkLen = req.u16(), idLen = req.u16();
            ECPublicKeyParameters pk = pkLen > 0 ? KeyCommands.sm2Public(req.bytes(pkLen))
                    : (ECPublicKeyParameters) KeyCommands.sm2(req, index).getPublic();
            d.update(z(pk, req.bytes(idLen)), 0, 32);
        }
        int id = nextHash.getAndIncrement() & 0xFFFF;
        hashes.put(id, d);
        return Reply.ok().u16(id).toBytes();
    }

    private Digest context(int id) {
        Digest d = hashes.get(id);
        if (d == null) {
            throw Reply.fail(NO_KEY);
        }
        return d;
    }

    /** E9 context(2) dataLen(2) data. */
    private byte[] hashUpdate(Request req) {
        Digest d = context(req.u16());
        byte[] data = req.lv();
        d.update(data, 0, data.length);
        return Reply.ok().toBytes();
    }

    /** EA context(2): 0x54 and the digest (u16 length); the context is gone. */
    private byte[] hashFinal(Request req) {
        int id = req.u16();
        byte[] digest = doFinal(context(id));
        hashes.remove(id);
        return Reply.ok().lv(digest).toBytes();
    }

    /** A cross-session hash: its algorithm, the HMAC's outer key block (empty for a plain hash) and the digest so far. */
    private static final class Cross {
        final int alg;
        final byte[] outer;
        final Digest digest;

        Cross(int alg, byte[] outer, Digest digest) {
            this.alg = alg;
            this.outer = outer;
            this.digest = digest;
        }
    }

    /**
     * D808 alg(2) kek(2) [alg 2: pkLen(2) idLen(2) pk id] keyLen(2) key: 0x54 and the context
     * (u16 length), 16 random bytes that name the hash on this device, whichever connection
     * goes on with it. The HMAC key comes plain (kek 0) or under the KEK of that index.
     */
    private byte[] crossInit(Request req) {
        int alg = req.u16();
        int kek = req.u16();
        Digest d = digest(alg);
        if (alg == 2) {
            int pkLen = req.u16(), idLen = req.u16();
            d.update(z(KeyCommands.sm2Public(req.bytes(pkLen)), req.bytes(idLen)), 0, 32);
        }
        byte[] key = req.lv();
        byte[] outer = new byte[0];
        if (alg == 6 || alg == 7) {
            if (kek != 0) {
                key = KeyCommands.unwrap(KeyCommands.kek(req, kek), key);
            }
            int b = ((ExtendedDigest) d).getByteLength();
            if (key.length > b) {
                d.update(key, 0, key.length);
                key = doFinal(d);
            }
            byte[] inner = Arrays.copyOf(key, b);
            outer = Arrays.copyOf(key, b);
            for (int i = 0; i < b; i++) {
                inner[i] ^= 0x36;
                outer[i] ^= 0x5C;
            }
            d.update(inner, 0, b);
        }
        byte[] context = KeyCommands.random(16);
        crosses.put(new String(context, StandardCharsets.ISO_8859_1), new Cross(alg, outer, d));
        return Reply.ok().lv(context).toBytes();
    }

    private Cross cross(byte[] context) {
        Cross c = crosses.get(new String(context, StandardCharsets.ISO_8859_1));
        if (c == null) {
            throw Reply.fail(NO_KEY);
        }
        return c;
    }

    /** D809 dataLen(2) contextLen(2) data context: 0x54 and the context. */
    private byte[] crossUpdate(Request req) {
        int dataLen = req.u16(), contextLen = req.u16();
        byte[] data = req.bytes(dataLen);
        byte[] context = req.bytes(contextLen);
        cross(context).digest.update(data, 0, data.length);
        return Reply.ok().lv(context).toBytes();
    }

    /** D80A contextLen(2) context: 0x54 and the digest or HMAC; the context is gone. */
    private byte[] crossFinal(Request req) {
        byte[] context = req.lv();
        Cross c = cross(context);
        crosses.remove(new String(context, StandardCharsets.ISO_8859_1));
        byte[] result = doFinal(c.digest);
        if (c.outer.length > 0) {
            Digest d = digest(c.alg);
            d.update(c.outer, 0, c.outer.length);
            d.update(result, 0, result.length);
            result = doFinal(d);
        }
        return Reply.ok().lv(result).toBytes();
    }

    /**
     * D80D alg(2), then for a hash (0 SHA1, 1 SHA256, 2 SM3 with the SM2 Z value, 3 SM3, 4
     * SHA512) [index(2)] [pkLen(2) pk] [idLen(2) id] dataLen(2) data: 0x54 and the digest, for 2
     * of Z || data, Z of the public key given or of the index; for a MAC (5 EIA3, 6 HMAC-SM3, 7
     * HMAC-SHA256) [index(2)] 0(2) [keyLen(2) key] [iv(16), alg 5 with no index] dataLen(2) data:
     * 0x54 and the MAC, the key given plain, or under the KEK of the index, or that KEK itself.
     * EIA3 is 128-EIA3, the ZUC-128 MAC (4 bytes), its iv zeros if none comes.
     */
    static byte[] hashOnePacket(Request req) {
        int alg = req.u16();
        if (alg == 5 || alg == 6 || alg == 7) {
            return Reply.ok().lv(macOnePacket(req, alg)).toBytes();
        }
        Digest d = digest(alg);
        Integer index = null;
        byte[] pk = null, id = null;
        while (true) {
            int v = req.u16();
            if (v == req.remaining()) {
                break;
            } else if (pk == null && (v == 64 || v == 65 || v == 68) && v < req.remaining()) {
                pk = req.bytes(v);
            } else if (index == null && pk == null) {
                index = v;
            } else {
                id = req.bytes(v);
            }
        }
        if (alg == 2) {
            ECPublicKeyParameters key = pk != null ? KeyCommands.sm2Public(pk)
                    : (ECPublicKeyParameters) KeyCommands.sm2(req, index == null ? 0 : index).getPublic();
            d.update(z(key, id), 0, 32);
        }
        byte[] data = req.rest();
        d.update(data, 0, data.length);
        return Reply.ok().lv(doFinal(d)).toBytes();
    }

    private static byte[] macOnePacket(Request req, int alg) {
        int index = req.u16();
        if (index != 0) {
            req.u16();
        }
        int v = req.u16();
        boolean noKey = v == req.remaining();
        byte[] key = noKey ? new byte[0] : req.bytes(v);
        if (index != 0) {
            key = KeyCommands.root(req, index, key);
        }
        Mac mac = alg == 5 ? new Zuc128Mac() : new HMac(digest(alg));
        byte[] iv = alg == 5 && index == 0 ? req.bytes(16) : new byte[16];
        try {
            mac.init(alg == 5 ? new ParametersWithIV(new KeyParameter(key), iv) : new KeyParameter(key));
        } catch (IllegalArgumentException e) {
            throw Reply.fail(KEY_LEN_ERROR);
        }
        byte[] data = noKey ? req.rest() : req.lv();
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }
}
