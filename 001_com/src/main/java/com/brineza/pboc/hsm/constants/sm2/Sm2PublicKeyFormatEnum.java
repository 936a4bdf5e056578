/*
 * Numbers SM2 public key encodings 1 to 3: raw 64-byte, 68-byte and DER/BER. isContains validates
 * raw IDs.
 */
package com.brineza.pboc.hsm.constants.sm2;

/**
 *  Sm2公钥数据格式.
 * 
 *
 */
public enum Sm2PublicKeyFormatEnum {
	/**
	 * 64字节.
	 */
	FORMAT_64(1),
	/**
	 * 68字节.
	 */
	FORMAT_68(2),
	/**
	 * DER/BER编码.
	 */
	FORMAT_DER(3)
 	;
 	
 	private int value;
 	
 	Sm2PublicKeyFormatEnum(int value){
 		this.value =value;
 	}
 	
 	/**
 	 * Returns false for 0, negatives and any value above 3.
 	 */
 	public static boolean isContains(int value){
 		for (Sm2PublicKeyFormatEnum formatEnum : Sm2PublicKeyFormatEnum.values()) {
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
