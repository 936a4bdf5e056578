/*
 * Carries the same padding IDs 0 to 5 as SymPaddingTypeEnum, under ALG_PAD names, and adds an
 * isContains check for raw IDs.
 */
package com.brineza.pboc.hsm.constants;

/**
 * 对称填充类型枚举.
 *
 */
public enum  SysPaddingIdEnum {
    ALG_PAD_NORMAL80(0),
    ALG_PAD_NOPADDING(1),
    ALG_PAD_PKCS5(2),
    ALG_PAD_UNION80(3),
    ALG_PAD_NIST00(4),
    ALG_PAD_PKCS7(5);

    private int value;

    SysPaddingIdEnum(int value){
        this.value =value;
    }

    /**
     * True for 0 through 5, so ALG_PAD_NOPADDING's value 1 passes like any other, while 6 or a
     * negative value fails.
     */
    public static boolean isContains(int value){
        for (SysPaddingIdEnum sysPaddingIdEnum : SysPaddingIdEnum.values()) {
            if (sysPaddingIdEnum.value ==value){
                return true;
            }
        }
        return false;
    }

    public int getValue() {
        return value;
    }

}
