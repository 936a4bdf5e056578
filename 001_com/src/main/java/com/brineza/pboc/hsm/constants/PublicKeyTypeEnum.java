/*
 * Tells which external public key type applies, with -1 meaning none and 1 and 2 for RSA and SM2.
 * isContains checks raw values.
 */
package com.brineza.pboc.hsm.constants;

/**
 * RSA所使用的外部公钥类型枚举.
 *
 */
public enum  PublicKeyTypeEnum {

    NO_EXTERNAL_PUBLICKEY(-1),
    RSA_PUBLICKEY(1),
    SM2_PUBLICKEY(2);
    private int value;

    PublicKeyTypeEnum(int value){
        this.value =value;
    }

    public int getValue() {
        return value;
    }

    /**
     * -1 counts as valid here, so the no-key marker passes this check, while 0 returns false.
     */
    public static boolean isContains(int value){
        for (PublicKeyTypeEnum publicKeyTypeEnum : PublicKeyTypeEnum.values()) {
            if (publicKeyTypeEnum.value ==value){
                return true;
            }
        }
        return false;
    }
}
