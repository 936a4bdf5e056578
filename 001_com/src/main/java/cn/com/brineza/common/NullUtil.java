/*
 * Maps null to an empty byte array or string; non-null values are returned as given.
 */
package cn.com.brineza.common;

public class NullUtil {
	public static byte[] transfer(byte[] obj) {
		return obj != null ? obj : new byte[0]; 
	}
	
	public static String transfer(String obj) {
		return obj != null ? obj : ""; 
	}
}
