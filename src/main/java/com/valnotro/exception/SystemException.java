package com.valnotro.exception;

/**
 * An unexpected failure below the SDK: I/O, an unreadable answer, a bad file.
 */
public class SystemException extends Exception {

	private static final long serialVersionUID = 1L;

	public SystemException() {
		super();
	}

	public SystemException(String message) {
		super(message);
	}

	/**
	 * Keeps the low-level failure as the cause.
	 */
	public SystemException(Throwable cause) {
		super(cause);
	}
}
