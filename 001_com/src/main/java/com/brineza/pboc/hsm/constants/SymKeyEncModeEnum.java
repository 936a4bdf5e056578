/*
 * Says how a symmetric key is protected: in plain form (0), under a KEK (1) or under ECC (2).
 * isContains checks raw mode numbers.
 */
package com.brineza.pboc.hsm.constants;

public enum  SymKeyEncModeEnum {


    ENC_MODE_PLAIN(0),
    ENC_MODE_KEK(1),
    ENC_MODE_ECC(2);

    private int value;

    SymKeyEncModeEnum(int value){
        this.value =value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Any value other than 0, 1 or 2 returns false.
     */
    public static boolean isContains(int value){
        for (SymKeyEncModeEnum symKeyEncModeEnum : SymKeyEncModeEnum.values()) {
            if (symKeyEncModeEnum.value ==value){
                return true;
            }
        }
        return false;
    }

}
