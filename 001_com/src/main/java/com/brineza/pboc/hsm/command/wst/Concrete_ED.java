/*
 * Builds command ED for verifying an RSA signature. The public key comes either as a PublicKey
 * converted in checkParam or as raw bytes through the second constructor. The header is a tag byte
 * plus five two-byte big-endian fields (selector, key index, key length, signature length, data
 * length). The body follows: the optional key, then the signature, then the data.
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
 * RSA公钥验证    RSAPublicKeyVerify
 */
public class Concrete_ED extends HSMCommandIC {
    private int nArithmetic;
    private int keyIndex;
    private PublicKey pubKey;
    private int pubKeyLen;
    private byte[] data;
    private byte[] signData;
    private RSARefPublicKey refPublic;

    /**
     * Set only by the byte-array constructor, which also fixes pubKeyLen up front and leaves
     * keyIndex at 0.
     */
    private byte[] publicKeyBytes;


    public Concrete_ED(int nArithmetic, int keyIndex, PublicKey pubKey, byte[] signData, byte[] data) {
        this.nArithmetic = nArithmetic;
        this.keyIndex = keyIndex;
        this.pubKey = pubKey;
        this.signData = signData;
        this.data = data;
    }

    /**
     * The argument order differs from the first constructor: data comes before signData here, so
     * callers must not swap them.
     */
    public Concrete_ED(int nArithmetic, byte[] data, byte[] signData, byte[] publicKeyBytes) {
        this.nArithmetic = nArithmetic;
        this.data = data;
        this.signData = signData;
        this.publicKeyBytes = publicKeyBytes;
        // publicKeyBytes must be non-null or this throws NullPointerException.
        this.pubKeyLen = this.publicKeyBytes.length;
    }


    @Override
    public boolean checkParam() throws HSMException {

        //公钥
        if (null != pubKey) {
            refPublic = DataConverUtil.RSAPublicKey2Ref(pubKey);
            pubKeyLen = refPublic.getBytes().length;
        }

        return true;
    }

    @Override
    public byte[] getCommand() {
        int dataLen = data.length;
        int signLen = signData.length;

        // 11 = tag byte plus five two-byte fields; e.g. no key, a 128-byte signature and 20 data
        // bytes give 159 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(11 + pubKeyLen + signLen + dataLen);
        buffer.put(ByteArrayUtil.hexString2Bytes("ED"));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(nArithmetic, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2));

        buffer.put(ByteArrayUtil.BigEndian.toByteArray(pubKeyLen, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(signLen, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(dataLen, 2));

        if (pubKeyLen > 0) {
            // Raw bytes take precedence; the reference key is used only when the PublicKey path
            // ran through checkParam.
            if (null != publicKeyBytes) {
                buffer.put(publicKeyBytes);
            } else {
                buffer.put(refPublic.getBytes());
            }
        }
        // The signature is written before the data, the same order as their length fields.
        buffer.put(signData);
        buffer.put(data);

        buffer.flip();
        byte[] returnByte = new byte[buffer.limit()];
        buffer.get(returnByte);
        buffer.clear();
        return returnByte;
    }

}
