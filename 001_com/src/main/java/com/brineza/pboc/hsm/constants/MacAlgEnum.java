/*
 * Maps MAC algorithms to integer IDs and validates raw IDs with isContains.
 */
package com.brineza.pboc.hsm.constants;

public enum  MacAlgEnum {
    LINK_MAC(256),
    SM1_MAC(272),
    DES_MAC(784),
    AES_MAC(528),
    SM4_MAC(1040);

    private int value;

    MacAlgEnum(int value){
        this.value =value;
    }

    /**
     * Matching is by value, not declaration order: 528 matches AES_MAC, while 512 matches nothing
     * and returns false.
     */
    public static boolean isContains(int value){
        for (MacAlgEnum macAlgEnum : MacAlgEnum.values()) {
            if (macAlgEnum.value ==value){
                return true;
            }
        }
        return false;
    }

    public int getValue() {
        return value;
    }


}
