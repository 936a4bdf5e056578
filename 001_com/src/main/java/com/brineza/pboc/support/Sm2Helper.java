/*
 * Converts SM2 data between formats: public keys, ciphertexts and signatures. Each static method
 * switches on a format enum and either reshapes the bytes or returns the input unchanged. Raw
 * 64-byte or DER public keys go through a private helper that adds four fixed leading bytes. No
 * state is shared between calls.
 */
package com.brineza.pboc.support;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.bouncycastle.asn1.ASN1EncodableVector;
import com.brineza.bouncycastle.asn1.ASN1Encoding;
import com.brineza.bouncycastle.asn1.ASN1Integer;
import com.brineza.bouncycastle.asn1.DERSequence;
import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.constants.sm2.Sm2CipherFormatEnum;
import com.brineza.pboc.hsm.constants.sm2.Sm2SignatureFormatEnum;
import com.brineza.pboc.hsm.entity.request.Sm2PublicKeyRequestEntity;
import com.brineza.pboc.util.CommonUtil;
import com.brineza.pboc.util.SM2PKUtil;

import java.io.IOException;
import java.math.BigInteger;

/**
 * @Desc SM2加密数据转换帮助类
 */
public class Sm2Helper {


    /**
     * SM2公钥数据转换处理
     *
     * @param sm2RequestEntity 公钥请求实体
     * @return 转换后的公钥
     */
    public static byte[] convertSm2PublicKeyRequestEntity(Sm2PublicKeyRequestEntity sm2RequestEntity) {
        // A null entity gives null rather than an exception, so callers must check for it.
        if (null == sm2RequestEntity)
            return null;
        //根据传入的密钥格式进一步处理
        switch (sm2RequestEntity.getPkFormat()) {
            case FORMAT_64:
                // The raw 64-byte key gets the 4-byte prefix, giving 68 bytes.
                return addKeyBitsToPk(sm2RequestEntity.getPublicKey());
            case FORMAT_DER:
                // DER input is first decoded to the raw key bytes, then prefixed like the raw
                // form.
                return addKeyBitsToPk(SM2PKUtil.decodePublicKeyDer(sm2RequestEntity.getPublicKey()));
            default:
                // Any other key format is returned unchanged.
                return sm2RequestEntity.getPublicKey();
        }
    }

    /**
     * SM2加密数据的密文转换：@see com.brineza.pboc.hsm.constants.sm2.Sm2CipherFormatEnum
     *
     * @param cipher       密文
     * @param cipherFormat 密文格式
     * @return 转换后的密文
     */
    public static byte[] convertSm2Cipher(byte[] cipher, Sm2CipherFormatEnum cipherFormat) {
        // A null format makes this switch throw NullPointerException.
        switch (cipherFormat) {
            case FORMAT_XYCM:
            case FORMAT_XYMC:
                // A null result tells the caller that this layout is not converted.
                return null; //不支持转换
            case FORMAT_XYMLC_512:
                // Only this layout is reshaped, into GB form.
                return CommonUtil.SM2CipherWSTtoGB(cipher); //GB格式的密文
            default:
                return cipher;
        }
    }

    /**
     * SM2签名值转换：@see com.brineza.pboc.hsm.constants.sm2.Sm2SignatureFormatEnum
     *
     * @param signature       签名值(r|s)
     * @param signatureFormat 签名格式
     * @return 转换后的签名值
     */
    public static byte[] convertSm2Signature(byte[] signature, Sm2SignatureFormatEnum signatureFormat) {
        switch (signatureFormat) {
            case FORMAT_DER:
                ASN1EncodableVector v = new ASN1EncodableVector();
                // The first 32 bytes are r, read with signum 1 so a leading 1 bit does not make it
                // negative.
                v.add(new ASN1Integer(new BigInteger(1, ByteArrayUtil.copyOfRange(signature, 0, 32))));
                // Bytes 32 to 63 are s, so the input must hold at least 64 bytes.
                v.add(new ASN1Integer(new BigInteger(1, ByteArrayUtil.copyOfRange(signature, 32, 64))));
                try {
                    // Encodes a SEQUENCE of two INTEGERs; an IOException is rethrown as
                    // HSMException.
                    return new DERSequence(v).getEncoded(ASN1Encoding.DER); //DER编码的签名值
                } catch (IOException e) {
                    throw new HSMException("SM2 signature DER encode error " + e.getMessage());
                }
            default:
                // Other formats return r|s unchanged.
                return signature;
        }
    }

    /**
     * 原始公钥值(64字节)前拼接4字节的密钥模长标识
     *
     * @param originalPublicKey 原始公钥
     * @return 68字节公钥
     */
    private static byte[] addKeyBitsToPk(byte[] originalPublicKey) {
        //申请新的字符数组
        byte[] pk = new byte[68];
        //拷贝公钥前的字节数"00010000"
        final byte[] pkFlag = ByteArrayUtil.hexString2Bytes("00010000");
        //前4个字节拷贝
        System.arraycopy(pkFlag, 0, pk, 0, 4);
        //公钥64字节拷贝
        System.arraycopy(originalPublicKey, 0, pk, 4, 64);
        // Bytes 0 to 3 are 00 01 00 00 and bytes 4 to 67 are the key; an input shorter than 64
        // bytes makes arraycopy throw IndexOutOfBoundsException.
        return pk;
    }
}
