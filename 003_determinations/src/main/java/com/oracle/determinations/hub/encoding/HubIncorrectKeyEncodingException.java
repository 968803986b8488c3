/*
 * A checked exception that is separate from HubEncodingException, not a subclass of it, so callers
 * can catch the two separately.
 */
package com.oracle.determinations.hub.encoding;

/**
 * Thrown when encrypted data does not match the key used to decode it.
 */
public class HubIncorrectKeyEncodingException extends Exception {

	private static final long serialVersionUID = 1L;

	public HubIncorrectKeyEncodingException(String message) {
		super(message);
	}
}
