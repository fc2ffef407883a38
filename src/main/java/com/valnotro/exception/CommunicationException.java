package com.valnotro.exception;

/**
 * The web service could not be reached in time (connect or read timeout).
 */
public class CommunicationException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommunicationException() {
		super();
	}

	public CommunicationException(String message) {
		super(message);
	}

	/**
	 * Keeps the timeout exception as the cause, for the log.
	 */
	public CommunicationException(Throwable cause) {
		super(cause);
	}
}
