/*
 * Unchecked interview exception whose constructors pass the message and cause through unchanged.
 */
package com.oracle.determinations.interview.engine.exceptions;

public class InterviewDataException extends InterviewEngineException
{

	private static final long serialVersionUID = -828526563918838793L;

	public InterviewDataException() {
	}

	public InterviewDataException(String message) {
		super(message);
	}

	public InterviewDataException(String message, Throwable cause) {
		super(message, cause);
	}

	public InterviewDataException(Throwable cause) {
		super(cause);
	}

}
