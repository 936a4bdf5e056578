/*
 * Numbers symmetric padding types 0 to 5 and offers only getValue. Its values match
 * SysPaddingIdEnum one for one.
 */
package com.brineza.pboc.hsm.constants;

/**
 * 对称填充类型枚举.
 *
 */
public enum  SymPaddingTypeEnum {
    NORMAL80_PADDING(0),
    NOT_PADDING(1),
    PKCS5_PADDING(2),
    UNION80_PADDING(3),
    NIST00_PADDING(4),
    PKCS7_PADDING(5);

    private int value;

    SymPaddingTypeEnum(int value){
        this.value =value;
    }

    public int getValue() {
        return value;
    }

}
