/*
 * Static argument guards that return normally or throw HSMException with the ILLEGAL_ARGS code.
 * Every failure goes through fail, so all messages share one shape. checkSymEncDecData builds on
 * checkObjectNotNull.
 */
package com.brineza.pboc.paramVerification;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.constants.ErrorMsgEnum;

/**
 * 指令参数校验，校验失败抛出HSMException(ILLEGAL_ARGS)
 */
public class ParameterChecker {

	/**
	 * 密码机口令长度
	 */
	private static final int HSM_PASSWORD_LENGTH = 8;

	/**
	 * The message is "[code]" from HSMException(int, String), then the ILLEGAL_ARGS text, ": " and
	 * the detail.
	 */
	private static void fail(String msg) {
		throw new HSMException(ErrorMsgEnum.ILLEGAL_ARGS.getCode(), ErrorMsgEnum.ILLEGAL_ARGS.getErrorMsg() + ": " + msg);
	}

	/**
	 * 校验对象不为空
	 * @param obj 对象
	 * @param name 参数名
	 */
	public static void checkObjectNotNull(Object obj, String name) {
		if (null == obj) {
			fail(name + " can not be null");
		}
	}

	/**
	 * 校验表达式为真
	 * @param expression 表达式
	 * @param msg 错误信息
	 */
	public static void checkArgument(boolean expression, String msg) {
		if (!expression) {
			fail(msg);
		}
	}

	/**
	 * 校验数值在[min, max]范围内
	 */
	public static void checkNum(int value, String name, int min, int max) {
		// Both bounds are inclusive: with min 1 and max 64, 64 passes and 65 fails.
		if (value < min || value > max) {
			fail(name + " must be in [" + min + "," + max + "], but was " + value);
		}
	}

	/**
	 * 校验密码机口令：不为空，长度为8
	 */
	public static void checkHsmPassword(String password) {
		checkHsmPassword(password, "password");
	}

	/**
	 * 校验密码机口令：不为空，长度为8
	 * @param password 口令
	 * @param name 参数名
	 */
	public static void checkHsmPassword(String password, String name) {
		if (null == password || password.isEmpty()) {
			fail(name + " can not be null or empty");
		}
		// Length counts UTF-16 chars: "12345678" passes, and "1234567" fails here, after passing
		// the null/empty check.
		if (password.length() != HSM_PASSWORD_LENGTH) {
			fail(name + " length must be " + HSM_PASSWORD_LENGTH);
		}
	}

	/**
	 * 校验对称加解密数据：不为空，SM1/SM4数据长度为16的整数倍(指令不做填充)
	 * @param algId 对称算法ID
	 * @param data 数据
	 */
	public static void checkSymEncDecData(int algId, byte[] data) {
		checkObjectNotNull(data, "data");
		if (data.length == 0) {
			fail("data can not be empty");
		}
		// Only the listed IDs get the 16-multiple check. Any other algId passes once data is
		// non-empty, so 20 bytes pass for an unlisted ID but fail for 0x10.
		switch (algId) {
		case 0x10:
		case 0x11:
		case 0x0101:
		case 0x0102:
		case 0x0401:
		case 0x0402:
			if (data.length % 16 != 0) {
				fail("data length must be a multiple of 16, but was " + data.length);
			}
			break;
		default:
			break;
		}
	}
}
