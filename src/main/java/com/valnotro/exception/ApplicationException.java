package com.valnotro.exception;

/**
 * The SDK is not set up or used as it must be (no device id, a bad URL, a request that can't be built).
 */
public class ApplicationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApplicationException() {
		super();
	}

	public ApplicationException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, so the log shows its origin.
	 */
	public ApplicationException(Throwable cause) {
		super(cause);
	}
}
