/*
 * Unchecked base exception for file store failures; FASFileStore rethrows any subclass unchanged
 * instead of wrapping it.
 */
package com.oracle.determinations.file;

abstract public class FileStoreException extends RuntimeException {

	private static final long serialVersionUID = -64570841653774657L;

	public FileStoreException(String message) {
		super(message);
	}

	public FileStoreException(String message, Throwable cause) {
		super(message, cause);
	}

	public FileStoreException(Throwable cause) {
		super(cause);
	}

}
