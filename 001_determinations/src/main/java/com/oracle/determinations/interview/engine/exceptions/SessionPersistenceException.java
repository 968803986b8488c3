/*
 * A message-only or message-with-cause exception; unlike ScreenException, the cause must be an
 * Exception rather than any Throwable.
 */
package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when a session can not be written to, or its data not be set from, a checkpoint.
 */
public class SessionPersistenceException extends InterviewEngineException {

	private static final long serialVersionUID = -3102981367451108476L;

	public SessionPersistenceException(String message) {
		super(message);
	}

	public SessionPersistenceException(String message, Exception cause) {
		super(message, cause);
	}
}
