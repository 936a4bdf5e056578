/*
 * Numbers RSA padding modes 1 to 5 and validates raw mode numbers with isContains.
 */
package com.brineza.pboc.hsm.constants;

/**
 * RSA填充模式枚举.
 *
 */
public enum  RsaPaddingTypeEnum {

    RSA_PKCS1_PADDING(1),
    RSA_SSLV23_PADDING(2),
    RSA_NO_PADDING(3),
    RSA_PKCS1_OAEP_PADDING(4),
    RSA_X931_PADDING(5);

    private int value;

    RsaPaddingTypeEnum(int value){
        this.value =value;
    }

    /**
     * Returns true for 1 through 5; 0, negatives and 6 or more are rejected because no constant
     * holds them.
     */
    public static boolean isContains(int value){
        for (RsaPaddingTypeEnum rsaPaddingTypeEnum : RsaPaddingTypeEnum.values()) {
            if (rsaPaddingTypeEnum.value ==value){
                return true;
            }
        }
        return false;
    }

    public int getValue() {
        return value;
    }
}
