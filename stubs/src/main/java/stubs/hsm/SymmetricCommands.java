/*
 * Stand-in for the HSM: session keys by handle and SM4 with them. 28 imports a plain key
 * into a new handle, 42/43 encrypt/decrypt with a handle (the algorithms of SymCommands),
 * 2A destroys a handle.
 */
package stubs.hsm;


public class SymmetricCommands {

    /** 用户存储区中无密钥, 无效的密钥长度, 算法标志错, 输入数据出错 (HSMResponseData). */
    static final int NO_KEY = 0x0C, BAD_KEY_LENGTH = 0x0B, BAD_ALGORITHM = 0x2F, BAD_INPUT = 0x0F;

    static final int SM4_ECB = 0x0401, SM4_CBC = 0x0402;

    static void register(HsmStub hsm) {
        hsm.on("28", SymmetricCommands::importKey);
        hsm.on("42", req -> crypt(req, true));
        hsm.on("43", req -> crypt(req, false));
        hsm.on("2A", SymmetricCommands::destroyKey);
    }

    /** 28 protectKey(2) decType(2) algId(2) keyLen(2) 0(2) key: 0x54 and the new handle(2). The key comes plain (decType 0), under a KEK (1), an SM2 key (2) or an RSA key (3) of the index (KeyCommands). */
    static byte[] importKey(Request req) {
        int index = req.u16();
        int decType = req.u16();
        req.u16();
        int keyLen = req.u16();
        req.u16();
        byte[] key = KeyCommands.unprotect(req, decType, index, req.bytes(keyLen));
        return Reply.ok().u16(req.keys().addHandle(key)).toBytes();
    }

    /** 42/43 handle(2) algId(2) 0(2) dataLen(2) [iv] data: 0x54, len(2) and the result. */
    static byte[] crypt(Request req, boolean encrypt) {
        byte[] key = req.keys().byHandle(req.u16());
        int algId = req.u16();
        req.u16();
        int dataLen = req.u16();
        byte[] iv = req.bytes(req.remaining() - dataLen);
        byte[] data = req.bytes(dataLen);
        if (key == null) {
            throw Reply.fail(NO_KEY);
        }
        return Reply.ok().lv(SymCommands.crypt(encrypt, algId, key, iv, data)).toBytes();
    }

    /** 2A handle(2): 0x54. */
    static byte[] destroyKey(Request req) {
        int handle = req.u16();
        if (req.keys().byHandle(handle) == null) {
            throw Reply.fail(NO_KEY);
        }
        req.keys().removeHandle(handle);
        return Reply.ok().toBytes();
    }
}
