/*
 * Unchecked exception for device-interface errors; the int overload puts the code in brackets
 * first, so code 5 with "x" gives "[5]x".
 */
package com.brineza.pboc.hsm;

/**
 * 密码机接口异常
 */
public class HSMException extends RuntimeException {

	private static final long serialVersionUID = -2581931937541765731L;

	public HSMException(String message) {
		super(message);
	}

	public HSMException(String message, Throwable cause) {
		super(message, cause);
	}

	public HSMException(int code, String message) {
		super("[" + code + "]" + message);
	}
}
