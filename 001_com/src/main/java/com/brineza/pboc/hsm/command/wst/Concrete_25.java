/*
 * Builds the request bytes for command 0x25. The layout is a one-byte code and five two-byte
 * big-endian header fields: key index, curve id, public key length, data length and signature
 * length. After the header come the optional public key, the data and the signature. Three
 * constructors fill the same fields: one converts a JDK PublicKey through DataConverUtil and
 * CommonUtil, one sends no key, and one takes raw key bytes. checkParam accepts any input, so a
 * null data or signData array only fails when getCommand reads its length.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.hsm.entity.SM2RefPublicKey;
import com.brineza.pboc.util.CommonUtil;
import com.brineza.pboc.util.DataConverUtil;

import java.nio.ByteBuffer;
import java.security.PublicKey;

public class Concrete_25 extends HSMCommandIC {
    private int keyIndex;
    private int pubKeyLen;
    private byte[] data;
    private byte[] signData;
    private SM2RefPublicKey refPublic;
    private byte[] publicKeyBytes = null;
    private int curveId;

    public Concrete_25(int keyIndex, int curveId, PublicKey pubKey, byte[] signData, byte[] data) {
        this.keyIndex = keyIndex;
        this.curveId = curveId;
        this.signData = signData;
        this.data = data;
        // A null key is allowed and drops the key block from the command; the caller's curveId is
        // still sent.
        if (pubKey != null) {
            refPublic = DataConverUtil.PublicKey2Ref(pubKey);
            refPublic = CommonUtil.SM2Key512to256(refPublic);
            // The conversion result is checked for null so that a failed 512-to-256 step is
            // reported here rather than as a NullPointerException later in getCommand.
            if (null == refPublic) {
                throw new IllegalArgumentException("SM2Key512to256 error");
            }
            // The key block length is derived from refPublic.length. For example, a length of 132
            // gives (132 - 4) / 2 + 4 = 68 bytes. getCommand writes refPublic.getBytes() into
            // exactly that space.
            pubKeyLen = (refPublic.length - 4) / 2 + 4;
        } else {
            pubKeyLen = 0;
        }
    }

    public Concrete_25(int keyIndex, byte[] data, byte[] signData) {
        this.keyIndex = keyIndex;
        this.data = data;
        this.signData = signData;
        this.pubKeyLen = 0;
        // With no key, pubKeyLen stays 0 and curveId is fixed at 6.
        this.curveId = 6;
    }

    public Concrete_25(byte[] data, byte[] signData, byte[] publicKeyBytes) {
        this.keyIndex = 0;
        this.data = data;
        this.signData = signData;
        // A null publicKeyBytes throws NullPointerException here. An empty array gives pubKeyLen
        // 0, so no key bytes are written.
        this.pubKeyLen = publicKeyBytes.length;
        this.publicKeyBytes = publicKeyBytes;
        this.curveId = 6;
    }

    @Override
    public boolean checkParam() throws HSMException {
        return true;
    }

    @Override
    public byte[] getCommand() {
        int dataLen = data.length;
        int signDataLen = signData.length;

        // The 11 fixed bytes are one code byte plus five two-byte header fields. The three
        // variable parts are added on top.
        int totalSize = 11 + dataLen + signDataLen + pubKeyLen;
        ByteBuffer buffer = ByteBuffer.allocate(totalSize);
        buffer.put(ByteArrayUtil.hexString2Bytes("25"));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(curveId, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(pubKeyLen, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(dataLen, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(signDataLen, 2));
        if (pubKeyLen > 0) {
            // Raw bytes from the third constructor take precedence; refPublic is used only when
            // the first constructor was given a key.
            buffer.put(null != publicKeyBytes ? publicKeyBytes : refPublic.getBytes());
        }

        buffer.put(data);
        buffer.put(signData);

        // flip sets the limit to the number of bytes written, so command receives exactly the
        // built request.
        buffer.flip();
        byte[] command = new byte[buffer.limit()];
        buffer.get(command);
        buffer.clear();
        return command;
    }

}
