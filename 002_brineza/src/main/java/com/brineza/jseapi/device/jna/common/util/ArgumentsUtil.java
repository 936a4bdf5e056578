/*
 * Argument guards that throw NullPointerException, either for plain null arguments or for PKI_DATA
 * holders that are null or carry no bytes.
 */
package com.brineza.jseapi.device.jna.common.util;

import com.brineza.jseapi.device.jna.SmesInterface.PKI_DATA;
import com.brineza.jseapi.device.jna.common.constants.JseErrorStrings;

/**
 * @PackageName : com.brineza.jseapi.device.jna.common.util
 * @Description : 参数非空判断工具类
 * @FileName   : ArgumentsUtil.java
 */
public final class ArgumentsUtil {

	/**
	 * 判断入参是否为null，如果为null，抛空指针异常
	 * @param args
	 */
	public static void JudgeArgumentsIsNull(Object... args) {
		// The check stops at the first null and throws with no message; a call with no arguments
		// passes.
		for (Object arg : args) {
			if (arg == null) {
				throw new NullPointerException();
			}
		}
	}

	/**
	 * 判断PkiData类型的对象是否为null或为空
	 * @param pkiDatas
	 */
	public static void JudgePkiDatas(PKI_DATA... pkiDatas) {
		for (PKI_DATA pkiData : pkiDatas) {
			// A holder is rejected if it is null, has size 0 or has a null value, and all three
			// cases give the ARGUMENTNULL message.
			if (pkiData == null || pkiData.size == 0 || pkiData.value == null) {
				throw new NullPointerException(JseErrorStrings.ARGUMENTNULL);
			}
		}
	}
}
