/*
 * Builds the byte frame for command E4 (RSA encryption) from a key index, an optional RSA public
 * key and the data. checkParam must run before getCommand. It converts the public key to its
 * reference form and records the serialized length, and getCommand reads both values. The frame is
 * one tag byte, then three two-byte big-endian fields (key index, key length, data length), then
 * the key bytes when present, then the data.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.hsm.entity.RSARefPublicKey;
import com.brineza.pboc.util.DataConverUtil;

import java.nio.ByteBuffer;
import java.security.PublicKey;

/**
 * RSA加密
 * 指令名&gt;E4&lt;3个参数&gt;keyIndex、pubKey、data&lt;
 */
public class Concrete_E4 extends HSMCommandIC {
    private int keyIndex;
    private PublicKey pubKey;
    private int pubKeyLen;
    private byte[] data;
    private RSARefPublicKey refPublic;

    public Concrete_E4(int keyIndex, PublicKey pubKey, byte[] data) {
        this.keyIndex = keyIndex;
        this.pubKey = pubKey;
        this.data = data;
    }

    @Override
    public boolean checkParam() throws HSMException {

        //公钥
        if (pubKey != null) {
            refPublic = DataConverUtil.RSAPublicKey2Ref(pubKey);
            // The length is taken from the serialized reference key, so the header field matches
            // exactly the bytes getCommand writes later.
            pubKeyLen = refPublic.getBytes().length;
        } else {
            pubKeyLen = 0;
        }

        return true;
    }

    @Override
    public byte[] getCommand() {
        int dataLen = data.length;

        // Seven header bytes are one tag byte plus three two-byte fields. With no key and 16 data
        // bytes the frame is 7 + 0 + 16 = 23 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(7 + pubKeyLen + dataLen);
        buffer.put(ByteArrayUtil.hexString2Bytes("E4"));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2));

        buffer.put(ByteArrayUtil.BigEndian.toByteArray(pubKeyLen, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(dataLen, 2));

        // A zero length means no public key was given, or checkParam was never called, and then
        // the key block is left out entirely.
        if (pubKeyLen > 0) {
            buffer.put(refPublic.getBytes());
        }
        buffer.put(data);

        // flip sets the limit to the bytes written, so the copy below takes exactly the frame.
        buffer.flip();
        byte[] returnByte = new byte[buffer.limit()];
        buffer.get(returnByte);
        buffer.clear();
        return returnByte;
    }

}
