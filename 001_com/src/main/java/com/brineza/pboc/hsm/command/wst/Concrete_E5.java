/*
 * Builds the byte frame for command E5 (RSA decryption) from an RSA key index, an optional RSA
 * private key and the ciphertext. checkParam must run before getCommand. It turns the PrivateKey
 * into its reference form and stores the serialized length, which getCommand then uses both for
 * the header field and for deciding whether to write the key. The layout is one tag byte, three
 * two-byte big-endian fields (key index, key length, data length), the optional key, then the
 * ciphertext.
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
 * RSA解密
 * 指令名&gt;E5&lt;3个参数&gt;rsaKeyIndex、priKey、encData&lt;
 */
public class Concrete_E5 extends HSMCommandIC {
    private int rsaKeyIndex;
    private PrivateKey priKey;
    private int priKeyLen = 0;
    private byte[] encData;
    private RSARefPrivateKey refPrivate;

    public Concrete_E5(int rsaKeyIndex, PrivateKey priKey, byte[] encData) {
        this.rsaKeyIndex = rsaKeyIndex;
        this.priKey = priKey;
        this.encData = encData;

    }

    @Override
    public boolean checkParam() throws HSMException {

        //私钥
        if (priKey != null) {
            refPrivate = DataConverUtil.RSAPrivateKey2Ref(priKey);
            // Measuring the serialized bytes keeps the length field consistent with the key block
            // written in getCommand.
            priKeyLen = refPrivate.getBytes().length;
        } else {
            priKeyLen = 0;
        }

        return true;
    }

    @Override
    public byte[] getCommand() {
        int dataLen = encData.length;

        // 7 = one tag byte + three two-byte fields; e.g. no key and 128 ciphertext bytes give a
        // 135-byte frame.
        ByteBuffer buffer = ByteBuffer.allocate(7 + priKeyLen + dataLen);
        buffer.put(ByteArrayUtil.hexString2Bytes("E5"));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(rsaKeyIndex, 2));

        buffer.put(ByteArrayUtil.BigEndian.toByteArray(priKeyLen, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(dataLen, 2));

        // Skipped when priKeyLen is 0, which is also the case if checkParam was not called first.
        if (priKeyLen > 0) {
            buffer.put(refPrivate.getBytes());
        }
        buffer.put(encData);

        buffer.flip();
        byte[] returnByte = new byte[buffer.limit()];
        buffer.get(returnByte);
        buffer.clear();
        return returnByte;
    }

}
