package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when a rulebase cannot be loaded.
 */
public class RulebaseLoadingException extends InterviewEngineException {

	private static final long serialVersionUID = 7209436658860048751L;

	/**
	 * Constructor.
	 */
	public RulebaseLoadingException() {
	}

	/**
	 * Constructor.
	 * @param message The error message.
	 */
	public RulebaseLoadingException(String message) {
		super(message);
	}

	/**
	 * Constructor.
	 * @param message The error message.
	 * @param cause The cause of this exception.
	 */
	public RulebaseLoadingException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructor.
	 * @param cause The cause of this exception.
	 */
	public RulebaseLoadingException(Throwable cause) {
		// The cause's message becomes this exception's message, so the cause must not be null or
		// this constructor throws NullPointerException.
		super(cause.getMessage(), cause);
	}

}
