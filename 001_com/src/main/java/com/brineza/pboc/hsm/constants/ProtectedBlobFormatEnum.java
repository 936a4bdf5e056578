/*
 * Names three protected-data formats with IDs 0 to 2. It offers only getValue and has no
 * isContains lookup.
 */
package com.brineza.pboc.hsm.constants;

/**
 * @desc 保护数据格式枚举.
 **/
public enum ProtectedBlobFormatEnum {

    GMT0018_SM2_512(0),
    GMT0018_SM2_256(1),
    GMT0016_SM2_512(2),
    ;
    private int value;

    ProtectedBlobFormatEnum(int value){
        this.value =value;
    }

    public int getValue() {
        return value;
    }

}
