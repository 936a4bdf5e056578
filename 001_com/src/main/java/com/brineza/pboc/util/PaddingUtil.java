/*
 * Pads and unpads byte blocks for symmetric ciphers in three schemes: PKCS7, a 0x80-then-zeros
 * scheme that always pads, and a variant that leaves block-aligned data untouched. It also does
 * PKCS1 block encoding through PKCS1EncodingUtil. Two dispatchers pick the scheme, one by integer
 * code and one by SymPaddingTypeEnum, and both fall back to PKCS7 for unlisted values.
 * getPaddingLen supplies the pad length to every padding scheme.
 */
package com.brineza.pboc.util;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.bouncycastle.crypto.InvalidCipherTextException;
import com.brineza.pboc.exception.PaddingException;
import com.brineza.pboc.hsm.constants.SymPaddingTypeEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaddingUtil {
    private static final Logger logger = LoggerFactory.getLogger(PaddingUtil.class);

    /**
     * PKCS7 padding
     */
    public static byte[] padding(byte[] data, int groupLength) {
        // Each pad byte equals the pad length; for example, 20 bytes with groupLength 16 get
        // twelve bytes of value 12. Because the value goes through Byte.valueOf(String), a pad
        // length above 127 throws NumberFormatException.
        int paddingLen = getPaddingLen(data, groupLength);
        byte[] padding = ByteArrayUtil.copyOf(data, data.length + paddingLen);
        for (int i = 0; i < paddingLen; i++) {
            padding[data.length + i] = Byte.valueOf(String.valueOf(paddingLen));
        }
        return padding;
    }

    /**
     * PKCS7 upadding
     */
    public static byte[] unpadding(byte[] data) {
        // The last byte alone sets how many bytes are dropped, so a trailing 0x04 removes four
        // bytes. Empty input throws ArrayIndexOutOfBoundsException.
        byte bits = (byte) data[data.length - 1];
        return ByteArrayUtil.copyOfRange(data, 0, data.length - bits);
    }


    /**
     * union 80 padding
     *
     * @param data 数据
     * @param len  分组长度
     * @return 填充后的数据
     */
    private static byte[] union80Padding(byte[] data, int len) {

        // The first pad byte is 0x80 (-128 as a signed byte) and the rest are zero. Aligned input
        // still gets a full block, so 16 bytes with len 16 become 32.
        int paddingLen = getPaddingLen(data, len);
        byte[] padding = ByteArrayUtil.copyOf(data, data.length + paddingLen);
        for (int i = 0; i < paddingLen; i++) {
            if (0 == i) {
                padding[data.length + i] = -128;
            } else {
                padding[data.length + i] = 0;
            }
        }
        return padding;
    }

    /**
     * union 80 unpadding
     */
    private static byte[] union80UnPadding(byte[] data) {
        // skip trailing zero bytes, then drop the 0x80 marker if present
        int i = data.length - 1;
        // For input ending 41 80 00 00, the scan steps back past two zeros to 0x80 and keeps only
        // the bytes before it. Input with no 0x80 after its trailing zeros, or input that is all
        // zeros, comes back unchanged.
        while (i >= 0 && data[i] == 0) {
            i--;
        }
        if (i < 0 || data[i] != (byte) 0x80) {
            return data;
        }
        return ByteArrayUtil.copyOfRange(data, 0, i);
    }

    /**
     * normal 80 padding
     *
     * @param data 数据
     * @param len  分组长度
     * @return 填充后的数据
     */
    private static byte[] normal80Padding(byte[] data, int len) {
        // Block-aligned input is returned as is with no marker; any other length is padded as in
        // union80Padding.
        if (data.length % len == 0)
            return data;
        else {
            return union80Padding(data, len);
        }
    }

    /**
     * get pkcs7/union80/normal80 Pad
     */
        public static byte[] padding(byte[] data, int len, int symPaddingType) {
        // Code 1 means no padding, 3 means union 80 and 0 means normal 80; every other code gets
        // PKCS7.
        switch (symPaddingType) {
            case 1:
                return data;
            case 3:
                return union80Padding(data, len);
            case 0:
                return normal80Padding(data, len);
            default:
                return padding(data, len);
        }
    }

    /**
     * get pkcs7/union80/normal80 unpad
     */
    public static byte[] unPadding(byte[] data, int symPaddingType) {
        // Codes 3 and 0 share one unpad that strips trailing zeros and the 0x80 marker; every code
        // other than 1 falls to PKCS7.
        switch (symPaddingType) {
            case 1:
                return data;
            case 3:
            case 0:
                return union80UnPadding(data);
            default:
                return unpadding(data);
        }
    }


    /**
     * pkcs1padding
     */
    public static byte[] pkcs1Padding(byte[] data, int len) {
        try {
            // Padding and unpadding pass different flags to PKCS1EncodingUtil; an
            // InvalidCipherTextException is logged and rethrown as PaddingException.
            return (new PKCS1EncodingUtil(len, true, false)).processBlock(data, 0, data.length);
        } catch (InvalidCipherTextException e) {
            logger.error("pkcs1 padding fail", e);
            throw new PaddingException("pkcs1 padding fail", e);
        }
    }

    /**
     * pkcs1unPadding
     */
    public static byte[] pkcs1UnPadding(byte[] data, int len) {
        try {
            return (new PKCS1EncodingUtil(len, false, true)).processBlock(data, 0, data.length);
        } catch (InvalidCipherTextException e) {
            logger.error("pkcs1 unPadding fail", e);
            throw new PaddingException("pkcs1 unPadding fail", e);
        }
    }



    /**
     * get pkcs7/union80/normal80 Pad
     */
    public static byte[] padding(byte[] data, int len, SymPaddingTypeEnum paddingType) {
        // This is the enum counterpart of the integer dispatcher: constants not listed fall
        // through to PKCS7, and a null paddingType throws NullPointerException at the switch.
        switch (paddingType) {
            case NOT_PADDING:
                return data;
            case UNION80_PADDING:
                return union80Padding(data, len);
            case NORMAL80_PADDING:
                return normal80Padding(data, len);
            default:
                return padding(data, len);
        }
    }

    /**
     * get pkcs7/union80/normal80 unpad
     */
    public static byte[] unPadding(byte[] data, SymPaddingTypeEnum paddingType) {
        // UNION80_PADDING falls through to NORMAL80_PADDING, so both use union80UnPadding.
        switch (paddingType) {
            case NOT_PADDING:
                return data;
            case UNION80_PADDING:

            case NORMAL80_PADDING:
                return union80UnPadding(data);
            default:
                return unpadding(data);
        }
    }


    private static int getPaddingLen(byte[] data, int len) {
        // A remainder of 0 yields a full block rather than 0, so 32 bytes with len 16 gives 16 and
        // 20 bytes gives 12. A len of 0 throws ArithmeticException.
        int remainder = data.length % len;
        int paddingLen = len;
        if (0 != remainder) {
            paddingLen = len - remainder;
        }
        return paddingLen;
    }

}
