/*
 * Builds command 9B from a use id, a key index, an optional SM2 private key, a certificate and
 * data. checkParam requires the data and the certificate. It converts the key to its reference
 * form, cuts it with SM2Key512to256 and derives the key length. getCommand then writes a tag and
 * six two-byte big-endian fields (use id, the constant 1, key index, key length, certificate
 * length, data length). After them come the optional key, the certificate and the data. checkParam
 * must run first, or the key is left out.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.hsm.entity.SM2RefPrivateKey;
import com.brineza.pboc.paramVerification.ParameterChecker;
import com.brineza.pboc.util.CommonUtil;
import com.brineza.pboc.util.DataConverUtil;

import java.nio.ByteBuffer;
import java.security.PrivateKey;

/**
 * 指令名&gt;9B&lt;
 * 指令标识、useId、固定值1、密钥索引、私钥长度、证书长度、数据长度、私钥（可选）、证书、数据
 */
public class Concrete_P7_9B extends HSMCommandIC {
    private int useId;
    private int keyIndex;
    private PrivateKey privateKey;
    private byte[] data;
    private byte[] certData;
    private SM2RefPrivateKey refPrivate;

    /**
     * Stays 0 when no key is given or conversion yields null, which drops the key block.
     */
    private int priKeyLen;

    public Concrete_P7_9B(int keyIndex, PrivateKey privateKey, byte[] data, byte[] certData, int useId) {
        this.keyIndex = keyIndex;
        this.privateKey = privateKey;
        this.data = data;
        this.certData = certData;
        this.useId = useId;
    }


    @Override
    public boolean checkParam() throws HSMException {
        ParameterChecker.checkObjectNotNull(data, "data");
        ParameterChecker.checkObjectNotNull(certData, "certData");
        //私钥
        if (privateKey != null) {
            // The conversion result is immediately replaced by its cut-down form, and only that
            // form is measured and sent.
            refPrivate = DataConverUtil.PrivateKey2Ref(privateKey);
            //私钥截取
            refPrivate = CommonUtil.SM2Key512to256(refPrivate);

            if (null != refPrivate) {
                // Derived from the reference length field, not the serialized bytes: a length of
                // 68 gives (68 - 4) / 2 + 4 = 36.
                priKeyLen = (refPrivate.length - 4) / 2 + 4;
            }
        } else {
            priKeyLen = 0;
        }

        return true;
    }

    @Override
    public byte[] getCommand() {
        int dataLen = data.length;
        int certLen = certData.length;

        // 13 = tag byte plus six two-byte fields; e.g. a 36-byte key, 800-byte certificate and 32
        // data bytes give 881 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(13 + priKeyLen + dataLen + certLen);
        buffer.put(ByteArrayUtil.hexString2Bytes("9B"));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(useId, 2));
        // The second field is always the constant 1, matching the class comment.
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(1, 2));

        buffer.put(ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2));

        //私钥长度
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(priKeyLen, 2));

        //证书长度
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(certLen, 2));
        //数据长度
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(dataLen, 2));

        if (priKeyLen > 0) {
            // The length field was taken from refPrivate.length but the bytes come from
            // getBytes(), and the two must match for the frame to parse.
            buffer.put(refPrivate.getBytes());
        }

        //证书
        buffer.put(this.certData);
        //数据
        buffer.put(this.data);

        buffer.flip();
        byte[] returnByte = new byte[buffer.limit()];
        buffer.get(returnByte);
        buffer.clear();
        return returnByte;
    }

}
