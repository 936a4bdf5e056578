/*
 * Static byte-layout conversions for SM2 ciphertexts, keys and signatures between the WST layout,
 * with plain 32-byte values, and the GB layout, where each 32-byte value is right-aligned in a
 * 64-byte slot. Small helpers cover file-name padding, fixed-width unsigned BigInteger encoding
 * and string emptiness checks. Conversions build new arrays or key objects and never write to
 * their inputs.
 */
package com.brineza.pboc.util;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMConstant;
import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.entity.SM2RefPrivateKey;
import com.brineza.pboc.hsm.entity.SM2RefPublicKey;

import java.math.BigInteger;
import java.util.Arrays;

public class CommonUtil {


    /**
     * SM2密文格式 WST(xyml) To GB(C1x C1y)
     *
     * @param data 加密密文
     * @return 返回SM2转换为GB格式的密文
     */
    public static byte[] SM2CipherWSTtoGB(byte[] data) throws HSMException {
        int dataLen = data.length;
        if (dataLen < 96)
            throw new IllegalArgumentException("SM2CipherWSTtoGB data length error");

        //重新设计密文数组
        //GB格式: x(前补零至64字节) y(前补零至64字节) hash(32字节) 密文长度(4字节) 密文
        byte[] toData = new byte[dataLen + 64 + 4];
        // The input is x(32) y(32) C hash(32); unwritten bytes of the new array stay zero, so x
        // and y end up right-aligned in 64-byte slots.
        System.arraycopy(data, 0, toData, 32, 32); //x坐标
        System.arraycopy(data, 32, toData, 96, 32); //y坐标
        System.arraycopy(data, dataLen - 32, toData, 128, 32); //hash值


        // For example, a 100-byte input has 4 bytes of C, so 04 00 00 00 goes at offset 160, C at
        // 164, and the output is 168 bytes.
        int cipherTextLen = dataLen - 64 - 32;
        byte[] cipherLen = ByteArrayUtil.LittleEndian.toByteArray(cipherTextLen, 4);
        System.arraycopy(cipherLen, 0, toData, 160, cipherLen.length); //密文长度，小端的
        System.arraycopy(data, 64, toData, 160 + cipherLen.length, cipherTextLen);

        return toData;
    }

    /**
     * 将 SM2标准GB格式数据转换为WST格式
     *
     * @param data 加密密文
     * @return WST格式的密文
     */
    public static byte[] SM2CipherGBtoWST(byte[] data) throws HSMException {
        int dataLen = data.length;
        if (dataLen < 100) {
            throw new IllegalArgumentException("SM2CipherGBtoWST data length error");
        }

        byte[] first32Bit = new byte[32];
        System.arraycopy(data, 0, first32Bit, 0, 32);
        // Bytes 0 to 31, the padding in front of x, must equal HSMConstant.DEFAULT_ZERO_32, or the
        // input is rejected.
        if (!Arrays.equals(HSMConstant.DEFAULT_ZERO_32, first32Bit)) {
            //密文不是GB模式的密文格式
            throw new IllegalArgumentException("data can not be GB format");
        }

        byte[] toData = new byte[dataLen - 64 - 4];
        System.arraycopy(data, 32, toData, 0, 32); //x坐标
        System.arraycopy(data, 96, toData, 32, 32); //y坐标

        byte[] cipherLen = new byte[4];
        // The length of C comes from the array size (dataLen minus 164), not from the 4-byte field
        // at 160, which is skipped; a 168-byte input yields 4 bytes of C and a 100-byte result
        // ordered x y C hash.
        int cipherTextLen = dataLen - 160 - cipherLen.length;
        System.arraycopy(data, 160 + cipherLen.length, toData, 64, cipherTextLen);
        System.arraycopy(data, 128, toData, 64 + cipherTextLen, 32); //hash值

        return toData;
    }

    /**
     * SM2密钥前补零（256=>512）
     *
     * @param data 密钥
     * @return 补齐后的密钥
     */
    public static byte[] SM2Key256to512(byte[] data) {
        int dataLen = data.length;
        byte[] toData = new byte[dataLen * 2];
        // Left-pads with zeros: 32 bytes become 64, with the value in bytes 32 to 63.
        System.arraycopy(data, 0, toData, dataLen, dataLen);
        return toData;
    }

    /**
     * SM2密钥剪裁（512=>256）
     *
     * @param data 密钥
     * @return 剪裁后的密钥
     */
    public static byte[] SM2Key512to256(byte[] data) {
        int dataLen = data.length;
        byte[] toData = new byte[dataLen / 2];
        // Keeps only the lower half, which reverses SM2Key256to512.
        System.arraycopy(data, dataLen / 2, toData, 0, dataLen / 2);
        return toData;
    }


    /**
     * 将SM2采用安全芯片获取的签名结果转换为国密标准签名
     *
     * @param signData 签名结果
     */
    public static byte[] SM2SignWst2GB(byte[] signData) {
        byte[] toData = new byte[signData.length * 2];
        // The input is r||s, and each half is right-aligned in a slot twice its size: 64 bytes
        // give r at 32 to 63 and s at 96 to 127 of a 128-byte result.
        System.arraycopy(signData, 0, toData, signData.length / 2, signData.length / 2);
        System.arraycopy(signData, signData.length / 2, toData, (signData.length / 2) * 3, signData.length / 2);
        return toData;
    }

    /**
     * 将SM2采用国密标准签名结果转换为安全芯片签名
     *
     * @param signData 签名结果
     */
    public static byte[] SM2SignGB2Wst(byte[] signData) {
        byte[] toData = new byte[signData.length / 2];
        // The offsets are fixed for 32-byte r and s, so the input must be the 128-byte layout that
        // SM2SignWst2GB produces.
        System.arraycopy(signData, 32, toData, 0, 32);
        System.arraycopy(signData, 96, toData, 32, 32);
        return toData;
    }


    /**
     * SM2内部数据结构RefPublicKey密钥转换（512=>256）
     *
     * @param key 密钥
     * @return 转换后的公钥
     */
    public static SM2RefPublicKey SM2Key512to256(SM2RefPublicKey key) {
        SM2RefPublicKey pubKey = new SM2RefPublicKey();
        if (key == null) {
            throw new IllegalArgumentException("key can not be null or empty");
        }
        // The length counts a 4-byte header plus the coordinates, so only the coordinate part is
        // halved: 132 maps to 68.
        pubKey.length = (key.length - 4) / 2 + 4;
        pubKey.SetValue(256, SM2Key512to256(key.getX()), SM2Key512to256(key.getY()));
        return pubKey;
    }


    /**
     * SM2内部数据结构RefPrivateKey密钥转换（512=>256）
     *
     * @param key 密钥
     * @return 转换后的私钥
     */
    public static SM2RefPrivateKey SM2Key512to256(SM2RefPrivateKey key) {
        SM2RefPrivateKey privateKey = new SM2RefPrivateKey();
        // Unlike the public-key overload, a null key returns null instead of throwing.
        if (key == null) {
            return null;
        }

        privateKey.length = (key.length - 4) / 2 + 4;
        privateKey.SetValue(256, SM2Key512to256(key.getD()), SM2Key512to256(key.getX()), SM2Key512to256(key.getY()));
        return privateKey;
    }


    /**
     * 文件名填充为128字节，不足128字节用0x00补齐，超过128字节进行截取
     *
     * @param fileName 文件名
     * @return 128字节文件名
     */
    public static byte[] fileNamePadding(byte[] fileName) {
        final int fileNameLen = fileName.length;
        byte[] result = new byte[128];
        // Bytes past the name stay zero, and names longer than 128 bytes are cut at 128.
        System.arraycopy(fileName, 0, result, 0, fileNameLen > 128 ? 128 : fileNameLen);
        return result;
    }


    /**
     * 验证字符串是否是空值
     *
     * @param str 字符串
     * @return 是否为null或空字符串
     */
    public static boolean isEmpty(final String str) {
        return (null == str || "".equals(str));
    }

    public static byte[] asUnsigned32ByteArray(BigInteger n) {
        return asUnsignedNByteArray(n, 32);
    }

    private static byte[] asUnsignedNByteArray(BigInteger x, int length) {
        if (x == null) {
            return null;
        }
        byte[] tmp = new byte[length];
        // toByteArray gives minimal two's complement, so a positive value with its top bit set
        // gains a leading zero byte, making length+1 bytes.
        int len = x.toByteArray().length;
        if (len > length + 1) return null;
        // For example, 2^255 encodes as 33 bytes starting 00 80, and the zero is dropped; longer
        // arrays, or length+1 bytes without a leading zero, return null.
        if (len == length + 1) {
            if (x.toByteArray()[0] != 0) {
                return null;
            }
            System.arraycopy(x.toByteArray(), 1, tmp, 0, length);
        } else {
            // Shorter values are right-aligned: 1 becomes 31 zero bytes followed by 01.
            System.arraycopy(x.toByteArray(), 0, tmp, length - len, len);
        }
        return tmp;
    }


    /**
     * 字符串是否为空白字符串或者null
     *
     * @param source 字符串
     * @return 是否为空白
     */
    public static boolean isBlank(String source) {
        int strLen;
        if (source == null || (strLen = source.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            // Character.isWhitespace decides each character, so only a string made entirely of
            // whitespace counts as blank.
            if ((Character.isWhitespace(source.charAt(i)) == false)) {
                return false;
            }
        }
        return true;
    }


}
