/*
 * Builds the D835 request frame. It writes the opcode, then five big-endian two-byte fields (key
 * index, curve id, and the lengths of public key, data and signature), then the public key if
 * present, the data and the signature, in that order.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;

import java.nio.ByteBuffer;

/**
 * @Description 外部ECC密钥签名
 */
public class Concrete_D835 extends HSMCommandIC {


    private int keyIndex;//私钥索引

    private byte[] publicKey;//公钥

    private byte[] data;//原始数据 hash值

    private byte[] signData;//自己生成的签名值 R|S

    private int curveId;//曲线id

    public Concrete_D835(int keyIndex, byte[] publicKey, byte[] data, byte[] signData, int curveId) {
        this.keyIndex = keyIndex;
        this.publicKey = publicKey;
        this.data = data;
        this.signData = signData;
        this.curveId = curveId;
    }

    @Override
    public boolean checkParam() throws HSMException {
        return true;
    }

    @Override
    public byte[] getCommand() {
        int pubKeyLen = publicKey == null ? 0:publicKey.length;
        int dataLen = data.length;
        int signDataLen = signData.length;
        // The twelve fixed bytes are the two opcode bytes plus five two-byte fields. A 64-byte
        // key, 32-byte hash and 64-byte signature give 12 + 160 = 172 bytes.
        int totalSize = 6 + 6 + pubKeyLen + dataLen + signDataLen;
        ByteBuffer buffer = ByteBuffer.allocate(totalSize);

        buffer.put(ByteArrayUtil.hexString2Bytes("D835"));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(this.keyIndex,2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(this.curveId,2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(pubKeyLen,2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(dataLen,2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(signDataLen,2));
        // A null or empty public key goes out as length 0 with no key bytes, which matches the 0
        // counted for it in totalSize.
        if (pubKeyLen > 0) {
            buffer.put(this.publicKey);
        }
        buffer.put(this.data);
        buffer.put(this.signData);

        // flip sets the limit to the bytes written, so the copy holds exactly the frame.
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();

        return command;
    }
}
