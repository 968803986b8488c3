/*
 * Unchecked interview exception for a refused operation.
 */
package com.oracle.determinations.interview.engine.exceptions;

public class InterviewSecurityException extends InterviewEngineException
{

	private static final long serialVersionUID = 1377216891365484919L;

	public InterviewSecurityException() {
	}

	/**
	 * The single string is treated as an operation name and built into a permission message; the
	 * two-argument form uses its message verbatim.
	 */
	public InterviewSecurityException(String operation) {
		super("You do not have the permissions to perform operation: " + operation);
	}

	public InterviewSecurityException(String message, Throwable cause) {
		super(message, cause);
	}

	public InterviewSecurityException(Throwable cause) {
		super(cause);
	}

}
