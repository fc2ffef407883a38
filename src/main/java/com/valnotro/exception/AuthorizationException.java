package com.valnotro.exception;

/**
 * The app or the device is not authorized by the web service (no consumer key, a refused access token).
 */
public class AuthorizationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthorizationException() {
		super();
	}

	public AuthorizationException(String message) {
		super(message);
	}

	/**
	 * Wraps a lookup failure, such as the app's own package not being found.
	 */
	public AuthorizationException(Throwable cause) {
		super(cause);
	}
}
