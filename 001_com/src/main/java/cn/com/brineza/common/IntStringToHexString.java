/*
 * Checks that a number, given as decimal text or as hex text, lies between 0 and 65535. It then
 * writes the number as big-endian bytes of the requested length and returns those bytes as hex
 * text through ByteArrayUtil. The two methods share the range check and the output step and differ
 * only in how they read the input; main prints examples.
 */
package cn.com.brineza.common;

import cn.com.brineza.common.array.ByteArrayUtil;

/**
 * 将数字型字符串转换位16进制表示
 */
public class IntStringToHexString {
	/**
	 * 将数字型字符串转换位16进制表示
	 * @param intString				数字字符串
	 * @param byteLength				转换结果字段长度
	 * @return	String			转换后的结果
	 * @throws	Exception		
	 */
	public static String intStringToHexString(String intString, int byteLength) throws Exception {
		// A string that is not a number throws NumberFormatException before the range check; a
		// value outside 0-65535 throws an Exception with the range message.
		int _int = Integer.parseInt(intString);

		if (_int >= 0 && _int <= 65535) {
			byte[] _intBytes = ByteArrayUtil.BigEndian.toByteArray(_int, byteLength);
			
			String hexString = ByteArrayUtil.toHexString(_intBytes);
			return hexString;
		} else {
			throw new Exception("输入数据必须在0~65535之间");
		}
	}
	
	/**
	 * 将16进制表示的数字字符串转换位只符合条件的16进制表示
	 * @param pHexString				16进制表示的数字字符串
	 * @param byteLength				转换结果字段长度
	 * @return	String					转换后的结果
	 * @throws	Exception		
	 */
	public static String hexStringToHexString(String pHexString, int byteLength) throws Exception {
		// The hex text is read into bytes, which ByteArrayUtil.BigEndian.toInt combines into a
		// value, and the same 0-65535 check applies to that value.
		byte[] _StringByte = ByteArrayUtil.hexString2Bytes(pHexString);
		int _int = ByteArrayUtil.BigEndian.toInt(_StringByte);
		if (_int >= 0 && _int <= 65535) {
			byte[] _intBytes = ByteArrayUtil.BigEndian.toByteArray(_int, byteLength);
			
			String hexString = ByteArrayUtil.toHexString(_intBytes);
			return hexString;
		} else {
			throw new Exception("输入数据必须在0~65535之间");
		}
	}
	
    public static void main(String[] args) {
        try {
            System.out.println("intStringToHexString");
            System.out.println("100（1字节表示）->" + intStringToHexString("100", 4));
            System.out.println("1（2字节表示）->" + intStringToHexString("1", 2));
            System.out.println("11（4字节表示）->" + intStringToHexString("11", 4));
            System.out.println("10（4字节表示）->" + intStringToHexString("10", 4));
            
            System.out.println("\nhexStringToHexString");
            System.out.println("0A（4字节表示）->" + hexStringToHexString("0A", 4));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
