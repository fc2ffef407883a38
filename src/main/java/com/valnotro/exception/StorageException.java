package com.valnotro.exception;

/**
 * The storage (SD card or local files) can't be read or written.
 */
public class StorageException extends Exception {

	private static final long serialVersionUID = 1L;

	public StorageException() {
		super();
	}

	public StorageException(String message) {
		super(message);
	}

	/**
	 * Keeps the file or I/O failure as the cause.
	 */
	public StorageException(Throwable cause) {
		super(cause);
	}
}
