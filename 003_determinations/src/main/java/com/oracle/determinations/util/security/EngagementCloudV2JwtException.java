/*
 * Checked exception wrapping key-parsing, decryption and JWT-signing failures with a cause.
 */
package com.oracle.determinations.util.security;

public class EngagementCloudV2JwtException extends Exception {
	
	public EngagementCloudV2JwtException(String message, Throwable cause) {
		super(message, cause);
	}
}
