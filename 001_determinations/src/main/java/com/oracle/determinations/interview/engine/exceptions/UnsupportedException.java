/*
 * A message-only interview engine exception; the caller's text is the whole message.
 */
package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when a feature is asked of a policy model that can not provide it.
 */
public class UnsupportedException extends InterviewEngineException {

	private static final long serialVersionUID = 2349760187531645712L;

	public UnsupportedException(String message) {
		super(message);
	}
}
