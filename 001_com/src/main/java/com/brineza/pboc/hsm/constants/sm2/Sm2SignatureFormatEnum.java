/*
 * Numbers SM2 signature encodings: 1 for r and s side by side, each 32 bytes and left-padded with
 * zeros, and 2 for DER.
 */
package com.brineza.pboc.hsm.constants.sm2;

/**
 *  Sm2签名数据格式.
 * 
 *
 */
public enum Sm2SignatureFormatEnum {
	/**
	 * 裸数据 r|s 格式，r和s为32字节，前补0.
	 */
	FORMAT_RS(1),
	/**
	 * R、S均为DER编码，不包含Hash信息（类似OpenSSL中Sign_ex的输出，BER编码）.
	 */
	FORMAT_DER(2)
 	;
 	
 	private int value;
 	
 	Sm2SignatureFormatEnum(int value){
 		this.value =value;
 	}
 	
 	/**
 	 * Only 1 and 2 match; every other value returns false.
 	 */
 	public static boolean isContains(int value){
 		for (Sm2SignatureFormatEnum formatEnum : Sm2SignatureFormatEnum.values()) {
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
