package com.brineza.jseapi.device.jna.common.constants;

/**
 *@PackageName : com.brineza.jseapi.device.jna.common.constants
 *@Description : 定义系统常量
 *@FileName    : Constants.java  
 */
public final class Constants {

	//1M 最大内存
	public static final long MAX_MEMORYSIZE = 1024 * 1024;
	
	//1024B
	public static final int BUFSIZE = 1024;
	
	//中间件方法调用成功返回值
	public static final int MIDDLEWARE_SUCCESS = 0;
	
	/**
	 * Charset name used for string and byte conversions.
	 */
	public static final String STRINGCODE = "GBK";


}
