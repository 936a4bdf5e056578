/*
 * Gives integer IDs 1 and 2 to the two RSA key storage formats and validates raw IDs with
 * isContains.
 */
package com.brineza.pboc.hsm.constants;

/**
 * RSA密钥存储格式枚举.
 *
 */
public enum  RsaKeyFormatEnum {

    REF(1),
    PKCS_8(2);

    private int value;

    RsaKeyFormatEnum(int value){
        this.value =value;
    }

    /**
     * 0, negative values and anything above 2 return false, because no constant holds them.
     */
    public static boolean isContains(int value){
        for (RsaKeyFormatEnum rsaKeyFormatEnum : RsaKeyFormatEnum.values()) {
            if (rsaKeyFormatEnum.value ==value){
                return true;
            }
        }
        return false;
    }

    public int getValue() {
        return value;
    }

}
