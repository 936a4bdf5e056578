/*
 * Holds fixed English error messages for the JNA layer and a helper that appends an error code to
 * any of them in hexadecimal.
 */
package com.brineza.jseapi.device.jna.common.constants;

/**
 *@PackageName : com.brineza.jseapi.device.jna.common.constants
 *@Description : 定义出现异常是的异常信息
 *@FileName    : JseErrorStrings.java  
 */
public final class JseErrorStrings {
	
	//异常码的十六进制格式化后缀
	private static final String FORMATSTRING = ":0x%x";

	//参数必须大于0
	public static final String BIGGERTHANZERO = "Argument should be bigger than 0";
	
	//PKI_DATA不为空
	public static final String PKIDATANULL = "PKI_DATA is null";
	
	//输入参数不为空
	public static final String ARGUMENTNULL = "Input argument is null";
	
	//设备句柄不能为空
	public static final String DEVICEHANDLENULL = "DeviceHandle is null, please call OpenDevice method";

	//请先调用Initlize初始化API
	public static final String INITLIZENULL = "please call Initlize method";
	
	//当前接口暂不支持
	public static final String UNSUPPORTED ="this api is not supported";
		

	//string 类型转换异常
	public static final String STRINGCONVERT = "string convert error";
		
	//date类型转换异常
	public static final String DATECONVERT = "date convert error";
	
	/**
	 * 对异常信息进行格式化，拼装异常码信息
	 */
	public static String format(String errorInfo, int errorCode) {
		// The suffix is joined to errorInfo before formatting, so errorInfo is used as part of the
		// pattern. For example, format(STRINGCONVERT, 255) gives "string convert error:0xff", and
		// -1 gives ":0xffffffff" because %x prints an int's two's-complement bits.
		return String.format(errorInfo + FORMATSTRING, errorCode);
	}
}
