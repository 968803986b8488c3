/*
 * A checked exception that carries only a message, so the cause of a failure is not kept.
 */
package com.oracle.determinations.hub.encoding;

/**
 * Thrown when a value cannot be encoded or decoded, or an encoder cannot be set up.
 */
public class HubEncodingException extends Exception {

	private static final long serialVersionUID = 1L;

	public HubEncodingException(String message) {
		super(message);
	}
}
