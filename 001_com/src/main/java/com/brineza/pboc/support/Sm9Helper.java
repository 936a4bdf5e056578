/*
 * Converts SM9 ciphertext between the HSM layout and a framed layout. The framed layout adds a
 * one-byte encryption type in front, and a two-byte big-endian length before everything after the
 * first 96 bytes; the two methods undo each other.
 */
package com.brineza.pboc.support;

import cn.com.brineza.common.array.ByteArrayUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sm9Helper {
    private static final Logger logger = LoggerFactory.getLogger(Sm9Helper.class);

    public static byte[] convert2Sm9Cipher(int encType,byte[] hsmCipher){
        byte[] result = new byte[hsmCipher.length + 3];

        byte[] encTypeBytes = ByteArrayUtil.BigEndian.toByteArray(encType,1);
        System.arraycopy(encTypeBytes, 0,result, 0, 1);

        System.arraycopy(hsmCipher, 0,result, 1, 96);

        // For example, a 128-byte HSM cipher gives remainLen 32, stored as 00 20 at offsets 97 to
        // 98, for a 131-byte result; input under 96 bytes makes arraycopy throw.
        int remainLen = hsmCipher.length - 96;
        byte[] remainLenBytes = ByteArrayUtil.BigEndian.toByteArray(remainLen,2);
        System.arraycopy(remainLenBytes, 0,result, 97, 2);

        System.arraycopy(hsmCipher, 96,result, 99, hsmCipher.length - 96);

        return result;
    }

    public static byte[] convert2HsmCipher(byte[] cipher){
        try{
            byte[] result = new byte[cipher.length - 3];
            System.arraycopy(cipher,1, result,0,96);
            System.arraycopy(cipher, 99, result,96, cipher.length - 99);
            return result;
        }catch (Exception e){
            logger.error("convert2HsmCipher failed",e);
        }
        return cipher;
    }
}
