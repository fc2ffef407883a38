/*
 * Checked exception with the usual three constructors: none, a message, or a wrapped cause.
 */
package com.valnotro.exception;

/**
 * The device is offline.
 */
public class NetworkUnavailableException extends Exception {

	private static final long serialVersionUID = 1L;

	public NetworkUnavailableException() {
		super();
	}

	public NetworkUnavailableException(String message) {
		super(message);
	}

	public NetworkUnavailableException(Throwable cause) {
		super(cause);
	}
}
