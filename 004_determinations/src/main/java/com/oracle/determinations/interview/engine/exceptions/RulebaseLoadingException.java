/*
 * Unchecked interview exception for rulebase loading failures.
 */
package com.oracle.determinations.interview.engine.exceptions;

public class RulebaseLoadingException extends InterviewEngineException {

	private static final long serialVersionUID = 7209436658860048751L;

	public  RulebaseLoadingException() {
	}

	public RulebaseLoadingException(String message) {
		super(message);
	}

	public RulebaseLoadingException(String message, Throwable cause) {
		super(message, cause);
	}

	public RulebaseLoadingException(Throwable cause) {
		// Copies the cause's message into this exception's message, so cause must be non-null.
		super(cause.getMessage(), cause);
	}
}
