/*
 * A message-only exception; the caller's text is the whole message, so it should name the screen
 * or instance that was not found.
 */
package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when a screen id names no screen of the policy model, or a screen's entity instance does
 * not exist in the session.
 */
public class ScreenNotFoundException extends InterviewEngineException {

	private static final long serialVersionUID = 6913305245460291307L;

	public ScreenNotFoundException(String message) {
		super(message);
	}
}
