/*
 * Lists the allowed RSA modulus sizes in bits and checks a requested size against them.
 */
package com.brineza.pboc.hsm.constants;

/**
 * RSA密钥长度枚举.
 *
 */
public enum  RsaKeyBitsEnum {
    /**
     * RSA密钥长度枚举.
     */
    BITS_512(512),
    BITS_1024(1024),
    BITS_1152(1152),
    BITS_1408(1408),
    BITS_1984(1984),
    BITS_2048(2048),
    BITS_3072(3072),
    BITS_4096(4096);

    private int value;

    RsaKeyBitsEnum(int value){
        this.value =value;
    }

    /**
     * Exact match only: 2048 returns true, while 2000 or 8192 returns false, even though 2000 lies
     * between two listed sizes.
     */
    public static boolean isContains(int value){
        for (RsaKeyBitsEnum rsaKeyBitsEnum : RsaKeyBitsEnum.values()) {
            if (rsaKeyBitsEnum.value ==value){
                return true;
            }
        }
        return false;
    }

    public int getValue() {
        return value;
    }

}
