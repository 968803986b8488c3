package com.oracle.determinations.interview.engine.exceptions;

/**
 * Unchecked base type for the interview engine. Because it extends RuntimeException, subclasses
 * need no throws clause.
 */
public class InterviewEngineException extends RuntimeException
{

	private static final long serialVersionUID = 763569186580497303L;

	public InterviewEngineException() {
	}

	public InterviewEngineException(String message) {
		super(message);
	}

	public InterviewEngineException(String message, Throwable cause) {
		super(message, cause);
	}

	public InterviewEngineException(Throwable cause) {
		super(cause);
	}

}
