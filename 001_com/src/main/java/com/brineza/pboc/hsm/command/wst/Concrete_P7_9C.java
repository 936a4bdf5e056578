/*
 * Builds command 9C from a trust-anchor certificate, a signature, the original data and a use id,
 * and checkParam requires all three arrays to be non-null. The header is a tag byte, then two-byte
 * fields for the use id, the constant 1, the anchor length, a CRL length fixed at 0, two zero
 * fields, the signature length and the data length. The body is the anchor, the data, then the
 * signature.
 */
package com.brineza.pboc.hsm.command.wst;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.nio.ByteBuffer;

/**
 * 指令名&gt;9C&lt;
 * 指令标识、useId、固定值1、信任锚证书长度、CRL信息长度、0、0、签名值长度、原始数据长度、
 * 信任锚证书、原始数据、原始数据签名值
 */
public class Concrete_P7_9C extends HSMCommandIC {
    private int useId;
    private byte[] caCert;
    private byte[] signData;
    private byte[] data;

    public Concrete_P7_9C(byte[] caCert, byte[] signData, byte[] data, int useId) {
        this.caCert = caCert;
        this.signData = signData;
        this.data = data;
        this.useId = useId;
    }


    @Override
    public boolean checkParam() throws HSMException {
        ParameterChecker.checkObjectNotNull(data, "data");
        ParameterChecker.checkObjectNotNull(caCert, "caCert");
        ParameterChecker.checkObjectNotNull(signData, "signData");
        return true;
    }

    @Override
    public byte[] getCommand() {
        // No CRL is ever supplied, so this length is always 0 and no CRL bytes follow.
        int crl_info_len = 0;
        int trust_anchet_len = caCert.length;
        // cert_len holds signData's length and fills the signature-length field.
        int cert_len = signData.length;
        int dataLen = data.length;

        // 17 = tag byte plus eight two-byte fields; e.g. a 500-byte anchor, 64-byte signature and
        // 32 data bytes give 613 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(17 + trust_anchet_len + cert_len + dataLen);
        buffer.put(ByteArrayUtil.hexString2Bytes("9C"));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(useId, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(1, 2));

        buffer.put(ByteArrayUtil.BigEndian.toByteArray(trust_anchet_len, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(crl_info_len, 2));

        buffer.put(ByteArrayUtil.BigEndian.toByteArray(0, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(0, 2));

        buffer.put(ByteArrayUtil.BigEndian.toByteArray(cert_len, 2));
        buffer.put(ByteArrayUtil.BigEndian.toByteArray(dataLen, 2));

        //信任锚证书
        buffer.put(this.caCert);
        //原始数据
        buffer.put(this.data);
        //原始数据签名值
        buffer.put(this.signData);

        // The body was written as anchor, data, signature: the data comes ahead of the signature
        // even though the signature length field precedes the data length field.
        buffer.flip();
        byte[] returnByte = new byte[buffer.limit()];
        buffer.get(returnByte);
        buffer.clear();
        return returnByte;
    }

}
