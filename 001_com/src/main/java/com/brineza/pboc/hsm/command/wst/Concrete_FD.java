/*
 * Builds command FD for RSA private-key decryption from a key index, a padding id, optional raw
 * private key bytes and the ciphertext, in the order the class comment lists. checkParam passes
 * the padding id with bounds 1 and 5 to ParameterChecker and requires cipherData to be non-null.
 * The key bytes are sent exactly as supplied, with no conversion.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

/**
 * 解密
 * <p/>
 * 指令标识	FD	1
 * 密钥索引	nKeyIndex	2
 * 填充方式	nRsaPaddingId	2
 * 私钥长度	nPrivateKeyLen	2
 * 密文长度	nCipherLen	2
 * 私钥		Key		可选
 * 密文		CipherText
 */
public class Concrete_FD extends HSMCommandIC {
    private int keyIndex;
    private int rsaPaddingId;
    private byte[] privateKey;
    private byte[] cipherData;

    public Concrete_FD(int keyIndex, int rsaPaddingId, byte[] privateKey, byte[] cipherData) {
        this.keyIndex = keyIndex;
        this.rsaPaddingId = rsaPaddingId;
        this.privateKey = privateKey;
        this.cipherData = cipherData;

    }

    @Override
    public boolean checkParam() throws HSMException {
        //RSAPadding
        ParameterChecker.checkNum(rsaPaddingId, "rsaPaddingId", 1, 5);
        // getCommand reads cipherData.length directly, so this check has to pass first.
        ParameterChecker.checkObjectNotNull(cipherData, "cipherData");
        return true;
    }

    @Override
    public byte[] getCommand() {
        int cipherDataLen = cipherData.length;
        // A null key and an empty key both give length 0, and then no key block is written.
        int privateLen = null == privateKey ? 0 : privateKey.length;

        // The fields written take 9 header bytes (tag plus four two-byte fields) although 11 are
        // reserved. Because of the flip, the returned array still ends right after the ciphertext.
        ByteBuffer buffer = ByteBuffer.allocate(11 + privateLen + cipherDataLen);
        //指令标识	FD
        buffer.put(ByteArrayUtil.hexString2Bytes("FD"));
        //密钥索引	nKeyIndex
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2));
        //填充方式	nRsaPaddingId
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(rsaPaddingId, 2));
        //私钥长度	nPrivateKeyLen
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(privateLen, 2));
        //密文长度	nCipherLen
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(cipherDataLen, 2));
        // The key block is written only when its length field is non-zero, so the header and the
        // body always agree.
        if (privateLen > 0) {
            //私钥		Key
            buffer.put(privateKey);
        }
        //密文		CipherText
        buffer.put(cipherData);
        // flip sets the limit to the written position so the copy takes exactly the frame.
        buffer.flip();
        byte[] returnByte = new byte[buffer.limit()];
        buffer.get(returnByte);
        buffer.clear();
        return returnByte;
    }

}
