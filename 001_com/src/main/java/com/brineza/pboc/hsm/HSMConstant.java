package com.brineza.pboc.hsm;

/**
 * 密码机接口常量
 */
public class HSMConstant {

	/**
	 * 32字节0，GB格式SM2密文坐标的前补位
	 */
	public static final byte[] DEFAULT_ZERO_32 = new byte[32];

	/**
	 * 坐标批量转换指令(D907/D908)的前缀，其后为4字节长度头
	 */
	public static final byte[] DRAW_PREFIX_BUF = { (byte) 0xFF, (byte) 0xFF };
}
