/*
 * Lists key types as consecutive integer IDs from 0 to 6; getValue gives a constant's ID and
 * isContains validates a raw one.
 */
package com.brineza.pboc.hsm.constants;

public enum KeyTypeEnum {
    HSM_KEY_TYPE_SM9(0),
    HSM_KEY_TYPE_RSA(1),
    HSM_KEY_TYPE_ECC(2),
    HSM_KEY_TYPE_KEK(3),
    HSM_KEY_TYPE_ECC_ST(4),
    HSM_KEY_TYPE_SM9_KGC(5),
    HSM_KEY_TYPE_SM9_USER(6);

    private int value;

    KeyTypeEnum(int value){
        this.value =value;
    }

    /**
     * Checks every constant, so any number outside 0 to 6, such as -1 or 7, returns false.
     */
    public static boolean isContains(int value){
        for (KeyTypeEnum keyTypeEnum : KeyTypeEnum.values()) {
            if (keyTypeEnum.value ==value){
                return true;
            }
        }
        return false;
    }

    public int getValue() {
        return value;
    }
}
