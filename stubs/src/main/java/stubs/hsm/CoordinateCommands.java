/*
 * Stand-in for the HSM: the coordinate commands. No served package does them, so the stand-in
 * changes (mode 0) a point with a plain affine map, a turn and a shift (z only shifts), and the
 * inverse (mode 1) maps it back: one map for D901, another for D905 to D908. Coordinates are
 * 8-byte big-endian doubles after their 2-byte lengths; each reply has the request's layout
 * without the mode. D901/D905 one point x y, D906 one point x y z, D907/D908 a list of them after a
 * 4-byte count. D902 gives the boundary of the area the maps serve (largest x and y, the area
 * being symmetric about 0): mode 0 refuses a point outside it (0x0F). D903 encrypts (mode 0) or decrypts
 * (mode 1) one WKB blob, D904 a list of them after a 4-byte count, each blob after its 4-byte
 * length: SM4 CBC with PKCS#7 padding under a device key made on first use, a random IV in front.
 */
package stubs.hsm;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class CoordinateCommands {

    /** 输入数据出错, Mode错误 (HSMResponseData). */
    static final int BAD_INPUT = 0x0F, BAD_MODE = 0xC0;

    private static final double MAX_X = 180, MAX_Y = 90;
    private static final Transform VERSION_2 = new Transform(0.0021, 0.0062, -0.0035, 0);
    private static final Transform VERSION_3 = new Transform(-0.0013, -0.0047, 0.0051, 12.5);
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(HsmStub hsm) {
        hsm.on("D901", req -> points(req, VERSION_2, 2, false));
        hsm.on("D902", req -> Reply.ok().u16(8).u16(8).bytes(toBytes(MAX_X)).bytes(toBytes(MAX_Y)).toBytes());
        hsm.on("D905", req -> points(req, VERSION_3, 2, false));
        hsm.on("D906", req -> points(req, VERSION_3, 3, false));
        hsm.on("D907", req -> points(req, VERSION_3, 2, true));
        hsm.on("D908", req -> points(req, VERSION_3, 3, true));
        hsm.on("D903", req -> geometries(req, false));
        hsm.on("D904", req -> geometries(req, true));
    }

    /** x' = x cos a - y sin a + dx, y' = x sin a + y cos a + dy, z' = z + dz. */
    private static class Transform {
        final double cos, sin, dx, dy, dz;

        Transform(double angle, double dx, double dy, double dz) {
            this.cos = Math.cos(angle);
            this.sin = Math.sin(angle);
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
        }

        double[] apply(int mode, double[] p) {
            double[] q = p.clone();
            if (mode == 0) {
                if (Math.abs(p[0]) > MAX_X || Math.abs(p[1]) > MAX_Y) {
                    throw Reply.fail(BAD_INPUT);
                }
                q[0] = p[0] * cos - p[1] * sin + dx;
                q[1] = p[0] * sin + p[1] * cos + dy;
            } else {
                q[0] = (p[0] - dx) * cos + (p[1] - dy) * sin;
                q[1] = -(p[0] - dx) * sin + (p[1] - dy) * cos;
            }
            if (q.length > 2) {
                q[2] = mode == 0 ? p[2] + dz : p[2] - dz;
            }
            return q;
        }
    }

    /** mode(2) [count(4)] len(2) per coordinate, then the points: 0x54 [count(4)] 8(2) per coordinate, then the mapped points. */
    static byte[] points(Request req, Transform map, int dims, boolean list) {
        int mode = req.u16();
        if (mode != 0 && mode != 1) {
            throw Reply.fail(BAD_MODE);
        }
        int count = list ? req.u32() : 1;
        int[] lens = new int[dims];
        Reply reply = Reply.ok();
        if (list) {
            reply.u32(count);
        }
        for (int i = 0; i < dims; i++) {
            lens[i] = req.u16();
            reply.u16(8);
        }
        for (int n = 0; n < count; n++) {
            double[] p = new double[dims];
            for (int i = 0; i < dims; i++) {
                p[i] = ByteBuffer.wrap(req.bytes(lens[i])).getDouble();
            }
            for (double v : map.apply(mode, p)) {
                reply.bytes(toBytes(v));
            }
        }
        return reply.toBytes();
    }

    /** D903 mode(2) len(4) blob, D904 mode(2) count(4) (len(4) blob)...: 0x54 and the same with the blobs encrypted or decrypted. */
    static byte[] geometries(Request req, boolean list) {
        int mode = req.u16();
        if (mode != 0 && mode != 1) {
            throw Reply.fail(BAD_MODE);
        }
        int count = list ? req.u32() : 1;
        Reply reply = Reply.ok();
        if (list) {
            reply.u32(count);
        }
        byte[] key = deviceKey(req.keys());
        for (int n = 0; n < count; n++) {
            byte[] out = crypt(mode == 0, key, req.bytes(req.u32()));
            reply.u32(out.length).bytes(out);
        }
        return reply.toBytes();
    }

    private static byte[] crypt(boolean encrypt, byte[] key, byte[] data) {
        if (!encrypt && data.length < 16) {
            throw Reply.fail(BAD_INPUT);
        }
        byte[] iv = new byte[16];
        if (encrypt) {
            RANDOM.nextBytes(iv);
        } else {
            System.arraycopy(data, 0, iv, 0, 16);
            data = Arrays.copyOfRange(data, 16, data.length);
        }
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()), new PKCS7Padding());
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        try {
            int n = cipher.processBytes(data, 0, data.length, out, 0);
            n += cipher.doFinal(out, n);
            out = Arrays.copyOf(out, n);
        } catch (InvalidCipherTextException e) {
            throw Reply.fail(BAD_INPUT);
        }
        if (!encrypt) {
            return out;
        }
        return ByteBuffer.allocate(16 + out.length).put(iv).put(out).array();
    }

    private static byte[] deviceKey(KeyStore keys) {
        synchronized (keys) {
            byte[] key = keys.get("WKB", 0);
            if (key == null) {
                key = new byte[16];
                RANDOM.nextBytes(key);
                keys.put("WKB", 0, key);
            }
            return key;
        }
    }

    private static byte[] toBytes(double v) {
        return ByteBuffer.allocate(8).putDouble(v).array();
    }
}
