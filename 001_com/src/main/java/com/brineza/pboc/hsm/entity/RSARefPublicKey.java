/*
 * Holds an RSA public key as modulus and exponent buffers of one fixed width plus a bit count, and
 * converts it to and from a byte layout of a 4-byte bit count, then the modulus, then the
 * exponent. The width chosen in the constructor sizes every copy, so data passed in later must
 * match it.
 */
package com.brineza.pboc.hsm.entity;

import com.brineza.pboc.hsm.constants.RsaKeyBitsEnum;
import com.brineza.pboc.util.DataConverUtil;

/**
 * Rsa公钥
 */
public class RSARefPublicKey {
    /**
     * Width of each component buffer: 256 bytes, or 512 when the constructor gets a modulus at or
     * above the BITS_3072 value.
     */
    private int       RSA_REF_MAX_LEN = 256;
    public int         length;
    public int        bits;
    private byte[]     m               = new byte[RSA_REF_MAX_LEN];
    private byte[]     e               = new byte[RSA_REF_MAX_LEN];

    public RSARefPublicKey(int modulus){
        if(RsaKeyBitsEnum.BITS_3072.getValue() <= modulus){
            RSA_REF_MAX_LEN = 512;
            m               = new byte[RSA_REF_MAX_LEN];
            e               = new byte[RSA_REF_MAX_LEN];
        }
    }

    public byte[] getBytes() {
        byte[] temp = new byte[4 + RSA_REF_MAX_LEN *2];
        byte[] bit  = DataConverUtil.int2bytes(bits);
        System.arraycopy( bit ,0 ,temp ,0 ,4);
        System.arraycopy( m ,0 ,temp ,4 ,RSA_REF_MAX_LEN);
        System.arraycopy(e, 0, temp, (4 + RSA_REF_MAX_LEN), RSA_REF_MAX_LEN);
         return temp;
    }

    public byte[] getM() {
        return m;
    }

    public byte[] getE() {
        return e;
    }

    public int SetValue(byte[] pubKey)
    {
        if ( pubKey.length < (4 + RSA_REF_MAX_LEN*2) ) return -1;
        // Reads bytes 0..3 little-endian. The <<24 >>>8 step puts byte 2 in bits 16..23 without
        // sign extension, so 00 08 00 00 gives 2048.
        bits = 0xFF & pubKey[0] | (pubKey[1] << 8 & 0xFF00)
                | (pubKey[2] << 24 >>> 8) | (pubKey[3] << 24);

        System.arraycopy(pubKey, 4, m, 0, RSA_REF_MAX_LEN);
        System.arraycopy(pubKey, (4 + RSA_REF_MAX_LEN), e, 0, RSA_REF_MAX_LEN);

        return 0;
    }

    public int SetValue(int ModuleLen,byte[] pubKey)
    {
        // Raw modulus then exponent with no header, so the bit count comes from ModuleLen.
        if ( pubKey.length < (RSA_REF_MAX_LEN*2) ) return -1;
        bits = ModuleLen;
        System.arraycopy(pubKey, 0, m, 0, RSA_REF_MAX_LEN);
        System.arraycopy(pubKey, (RSA_REF_MAX_LEN), e, 0, RSA_REF_MAX_LEN);

        return 0;
    }
}
