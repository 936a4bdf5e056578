/*
 * Assigns integer IDs to symmetric cipher modes and hash algorithms and validates raw IDs. Cipher
 * IDs carry the algorithm family in the second byte and the mode in the low byte, so 0x0401 is SM4
 * ECB and 0x0402 is SM4 CBC. Hash IDs are the small numbers 0 to 7.
 */
package com.brineza.pboc.hsm.constants;

/**
 *  对称加密算法：SM1_ECB,SM1_CBC,AES_ECB,AES_CBC,3DES_ECB,3DES_CBC,SM4_ECB,SM4_CBC<br>
 *  Hash运算算法：HASH_SHA1,HASH_SHA256,HASH_SM2SM3,HASH_SM3,HASH_SHA512,HASH_EIA3,HASH_HMAC_SM3,HASH_HMAC_SHA256<br>
 *
 */
public enum  SymAlgIDEnum {

    /**
     * 对称加密算法：SM1_ECB,SM1_CBC,AES_ECB,AES_CBC,3DES_ECB,3DES_CBC,SM4_ECB,SM4_CBC.
     */
    SGD_SM1_ECB(0x00000101),
    SGD_SM1_CBC(0x00000102),
    SGD_AES_ECB(0x00000201),
    SGD_AES_CBC(0x00000202),
    SGD_3DES_ECB(0x00000301),
    SGD_3DES_CBC(0x00000302),
    SGD_SM4_ECB(0x00000401),
    SGD_SM4_CBC(0x00000402),

    /**
     * Hash运算算法：HASH_SHA1,HASH_SHA256,HASH_SM3,HASH_SM2SM3.
     */
    SGD_HASH_SHA1(0x00000000),
    SGD_HASH_SHA256(0x00000001),
    SGD_HASH_SM2SM3(0x00000002),
    SGD_HASH_SM3(0x00000003),
    SGD_HASH_SHA512(0x00000004),

    /**
     * 链路运算： SGD_EIA3.
     */
    SGD_HASH_EIA3(0x00000005),

    /**
     * HMAC Hash运算算法： SGD_HASH_HMAC_SM3,SGD_HASH_HMAC_SHA256.
     */
    SGD_HASH_HMAC_SM3(0x00000006),
    SGD_HASH_HMAC_SHA256(0x00000007);

    private int value;

    SymAlgIDEnum(int value){
        this.value =value;
    }

    /**
     * The cipher and hash ranges do not overlap, so one scan covers both. 0 is valid because it is
     * SGD_HASH_SHA1, while 0x0403 matches no constant and is rejected.
     */
    public static boolean isContains(int value){
        for (SymAlgIDEnum symAlgIDEnum : SymAlgIDEnum.values()) {
            if (symAlgIDEnum.value ==value){
                return true;
            }
        }
        return false;
    }

    public int getValue() {
        return value;
    }
}
