/*
 * Unchecked interview exception whose message names the rejected locale.
 */
package com.oracle.determinations.interview.engine.exceptions;

public class InvalidLocaleException extends InterviewEngineException {

	private static final long serialVersionUID = 1544040772296056321L;

	public InvalidLocaleException(String locale) {
		super("Invalid locale: " + locale);
	}
	
}
