/*
 * Builds command FC for RSA public-key encryption from a key index, a padding id, optional raw
 * public key bytes and the plaintext, in the order the class comment lists. checkParam passes the
 * padding id with bounds 1 and 5 to ParameterChecker and requires data to be non-null. No key
 * conversion is done, so the key bytes go out exactly as given.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

/**
 * 加密
 * <p/>
 * 指令标识	FC	1
 * 密钥索引	nKeyIndex	2
 * 填充方式	nRsaPaddingId	2
 * 公钥长度	nPublicKeyLen	2
 * 明文长度	nClearLen	2
 * 公钥		Key		可选
 * 明文		PlainText
 */
public class Concrete_FC extends HSMCommandIC {
    private int keyIndex;
    private int rsaPaddingId;
    private byte[] publicKey;
    private byte[] data;

    public Concrete_FC(int keyIndex, int rsaPaddingId, byte[] publicKey, byte[] data) {
        this.keyIndex = keyIndex;
        this.rsaPaddingId = rsaPaddingId;
        this.publicKey = publicKey;
        this.data = data;
    }

    @Override
    public boolean checkParam() throws HSMException {
        //RSAPadding
        ParameterChecker.checkNum(rsaPaddingId, "rsaPaddingId", 1, 5);
        // Must run before getCommand, which reads data.length without its own null check.
        ParameterChecker.checkObjectNotNull(data, "data");
        return true;
    }

    @Override
    public byte[] getCommand() {
        int dataLen = data.length;
        // A null key and an empty key both give length 0 and leave out the key block.
        int publicKeyLen = null == publicKey ? 0 : publicKey.length;

        // The fields written take 9 header bytes (tag plus four two-byte fields) although 11 are
        // reserved. flip limits the copy to what was written, so the returned array ends at the
        // plaintext.
        ByteBuffer buffer = ByteBuffer.allocate(11 + publicKeyLen + dataLen);
        //指令标识	FC
        buffer.put(ByteArrayUtil.hexString2Bytes("FC"));
        //密钥索引	nKeyIndex
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2));
        //填充方式	nRsaPaddingId
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(rsaPaddingId, 2));
        //公钥长度	nPublicKeyLen
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(publicKeyLen, 2));
        //明文长度	nClearLen
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(dataLen, 2));

        // The key block appears only when its length field is non-zero, keeping header and body
        // consistent.
        if (publicKeyLen > 0) {
            //公钥		Key
            buffer.put(publicKey);
        }

        //明文		PlainText
        buffer.put(data);

        // flip sets the limit to the written position so the copy below takes exactly the frame
        // bytes.
        buffer.flip();
        byte[] returnByte = new byte[buffer.limit()];
        buffer.get(returnByte);
        buffer.clear();
        return returnByte;
    }

}
