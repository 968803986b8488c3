/*
 * Puts the part being loaded in front of every message, so callers pass only the specific problem.
 */
package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when screens, screen orders or documents can not be read from a policy model. The part
 * being read (a file name, or an element such as "screen" or "control") leads the message.
 */
public class ScreenLoadingException extends InterviewEngineException {

	private static final long serialVersionUID = 4383525307161327218L;

	/**
	 * For example, file "screen" with message "no id" gives "Error loading screen: no id".
	 */
	public ScreenLoadingException(String file, String message) {
		super("Error loading " + file + ": " + message);
	}

	public ScreenLoadingException(String file, String message, Throwable cause) {
		super("Error loading " + file + ": " + message, cause);
	}
}
