/*
 * Names SM2 ciphertext layouts with IDs 1 to 4, which differ in how the curve point, MAC or hash
 * part, length field and cipher body are ordered. isContains checks raw IDs.
 */
package com.brineza.pboc.hsm.constants.sm2;

/**
 * Sm2加密数据格式.
 *
 */
public enum Sm2CipherFormatEnum {
    /**
     * 国密2012标准索引+XY(64字节)+MAC+LC+CIPHER.
     */
    FORMAT_XYMLC_512(1),
    /**
     * 国密2012标准索引+C1(XY)+MAC+LC+CIPHER.
     */
    FORMAT_XYMLC_256(2),
    /**
     * 国密2016标准：C1+C3+C2.
     */
    FORMAT_XYCM(3),
    /**
     * C02卡特有格式：C1+C3+LC+C2.
     */
    FORMAT_XYMC(4)
 	;
 	
    private int value;
 	
 	Sm2CipherFormatEnum(int value){
 		this.value =value;
 	}
 	
 	/**
 	 * No constant holds 0, so 0 returns false, as does anything above 4.
 	 */
 	public static boolean isContains(int value){
 		for (Sm2CipherFormatEnum formatEnum : Sm2CipherFormatEnum.values()) {
 			 if (formatEnum.value ==value){
                 return true;
             }
         }
         return false;
     }
 	
 	public int getValue() {
         return value;
     }
}
