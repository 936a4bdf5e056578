/*
 * String constants naming the software or hardware provider chosen when symmetric keys are
 * generated.
 */
package com.brineza.security.util;

/**
 * 对称加密服务提供者类型，用于指定生成对称密钥中使用的软硬件。
 */
public class ProviderType {
	public static final String SHJ0901B = "SHJ0901B";

	public static final String SJK0812B2 = "SJK0812B2";
	/**功能描述：使用BouncyCastle包作为底层软件加密算法库*/
	public static final String SOFT = "SOFT";

	public static final String Ecc384 = "Ecc384";
}
