/*
 * Adds only message and message-with-cause constructors to the interview engine exception.
 */
package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when a screen, or a control on it, can not be built or evaluated for the session.
 */
public class ScreenException extends InterviewEngineException {

	private static final long serialVersionUID = -2618346064125874052L;

	public ScreenException(String message) {
		super(message);
	}

	/**
	 * Use this form to keep the underlying failure as the cause.
	 */
	public ScreenException(String message, Throwable cause) {
		super(message, cause);
	}
}
