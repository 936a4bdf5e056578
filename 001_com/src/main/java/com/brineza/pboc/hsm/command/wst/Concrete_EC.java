/*
 * Builds command EC for signing with an RSA private key. The key comes either as a PrivateKey
 * converted in checkParam or as ready-made bytes through the second constructor. The frame holds a
 * tag byte and four two-byte big-endian fields (selector, key index, key length, data length),
 * then the optional key, then the data.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.hsm.entity.RSARefPrivateKey;
import com.brineza.pboc.util.DataConverUtil;

import java.nio.ByteBuffer;
import java.security.PrivateKey;

/**
 * RSA私钥签名  RSAPrivateSign
 * 指令名&gt;EC&lt;4个参数&gt;nArithmetic、keyIndex、priKey、encData&lt;
 */
public class Concrete_EC extends HSMCommandIC {
    private int nArithmetic;
    private int keyIndex;
    private PrivateKey priKey;
    private int priKeyLen;
    private byte[] encData;
    private RSARefPrivateKey refPrivate;

    /**
     * Set only by the byte-array constructor, which also fixes priKeyLen up front; keyIndex then
     * stays at its default of 0.
     */
    private byte[] privateKeyBytes;

    public Concrete_EC(int nArithmetic, int keyIndex, PrivateKey priKey, byte[] encData) {
        this.nArithmetic = nArithmetic;
        this.keyIndex = keyIndex;
        this.priKey = priKey;
        this.encData = encData;
    }

    public Concrete_EC(int nArithmetic, byte[] encData, byte[] privateKeyBytes) {
        this.nArithmetic = nArithmetic;
        this.encData = encData;
        this.privateKeyBytes = privateKeyBytes;
        // privateKeyBytes must be non-null here or the constructor throws NullPointerException.
        this.priKeyLen = privateKeyBytes.length;
    }

    @Override
    public boolean checkParam() throws HSMException {

        //私钥
        if (null != priKey) {
            refPrivate = DataConverUtil.RSAPrivateKey2Ref(priKey);
            // Overwrites priKeyLen only when a PrivateKey was supplied, so a length set by the
            // byte-array constructor survives checkParam.
            priKeyLen = refPrivate.getBytes().length;
        }
        return true;
    }

    @Override
    public byte[] getCommand() {
        int dataLen = encData.length;

        // 9 = one tag byte plus four two-byte fields; e.g. a 600-byte key and 32 data bytes give
        // 641 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(9 + priKeyLen + dataLen);
        buffer.put(ByteArrayUtil.hexString2Bytes("EC"));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(nArithmetic, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2));

        buffer.put(ByteArrayUtil.BigEndian.toByteArray(priKeyLen, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(dataLen, 2));

        if (priKeyLen > 0) {
            // Raw bytes win when present; otherwise the converted reference key is written, which
            // requires checkParam to have run or refPrivate is null.
            if (null == privateKeyBytes)
                buffer.put(refPrivate.getBytes());
            else
                buffer.put(privateKeyBytes);
        }
        buffer.put(encData);

        buffer.flip();
        byte[] returnByte = new byte[buffer.limit()];
        buffer.get(returnByte);
        buffer.clear();
        return returnByte;
    }

}
