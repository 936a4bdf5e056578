/*
 * Builds the D83B frame. It writes the opcode, the algorithm id, and the key handle, or two zero
 * bytes when the handle is null. Then come five two-byte fields: secret key length, data length,
 * iteration count, protection key index and public key length. The secret key, data and public key
 * bytes follow.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

/**
 * @Description 解密用户公钥
 */
public class Concrete_D83B extends HSMCommandIC {


    private int algId;//算法id

    private byte[] keyHandle;//密钥值

    private byte[] secKey;//加密的密钥

    private byte[] data;//要加密的数据

    private int iter;//分散次数

    private int sm2Index;//私钥保护索引

    private byte[] sm2PublicKey;//公钥保护

    public Concrete_D83B(int algId, byte[] keyHandle, byte[] secKey, byte[] data, int iter, int sm2Index, byte[] sm2PublicKey) {
        this.algId = algId;
        this.keyHandle = keyHandle;
        this.secKey = secKey;
        this.data = data;
        this.iter = iter;
        this.sm2Index = sm2Index;
        this.sm2PublicKey = sm2PublicKey;
    }


    @Override
    public boolean checkParam() throws HSMException {
        ParameterChecker.checkObjectNotNull(data,"data");
        return true;
    }

    @Override
    public byte[] getCommand() {

        int secKeyLen = null == secKey ? 0 :secKey.length;
        int dataLen = null == data ? 0: data.length;
        int pkLen = null == sm2PublicKey ? 0 : sm2PublicKey.length;
        int keyHandleLen = null == keyHandle ? 2 : keyHandle.length;
        // 6 + 8 covers the opcode, the algorithm id and the five two-byte fields. A null handle,
        // 16-byte secret key, 32 bytes of data and 64-byte public key give 14 + 2 + 16 + 32 + 64 =
        // 128 bytes.
        int totalSize = 6 + 8 + keyHandleLen + secKeyLen + dataLen + pkLen;
        ByteBuffer buffer = ByteBuffer.allocate(totalSize);

        buffer.put(ByteArrayUtil.hexString2Bytes("D83B"));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(this.algId,2));
        // The handle has no length prefix. A null handle is written as two zero bytes, matching
        // the 2 counted for it in totalSize.
        if (null == keyHandle) {
            buffer.put(ByteArrayUtil.BigEndian.toByteArray(0,2));
        } else {
            buffer.put(this.keyHandle);
        }
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(secKeyLen,2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(dataLen,2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(this.iter,2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(this.sm2Index,2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(pkLen,2));
        // Optional blocks are written only when non-empty, so a zero length field is followed by
        // no bytes.
        if (secKeyLen > 0) {
            buffer.put(this.secKey);
        }
        buffer.put(this.data);
        if (pkLen > 0) {
            buffer.put(this.sm2PublicKey);
        }

        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();

        return command;
    }
}
