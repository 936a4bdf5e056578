/*
 * Unchecked exception for padding failures; its one constructor needs both a message and a cause.
 */
package com.brineza.pboc.exception;

/**
 * 填充/去填充异常
 */
public class PaddingException extends RuntimeException {

	private static final long serialVersionUID = 4017598318251270893L;

	public PaddingException(String message, Throwable cause) {
		super(message, cause);
	}
}
