/*
 * Unchecked interview exception that passes its message and cause straight to
 * InterviewEngineException.
 */
package com.oracle.determinations.interview.engine.exceptions;

/**
 * Base for exception associated with a Data Adapter
 */
public class DataAdaptorException extends InterviewEngineException
{

	private static final long serialVersionUID = 1448722081415521563L;

	/**
	 * Default constructor
	 */
	public DataAdaptorException() {
	}

	public DataAdaptorException(String message) {
		super(message);
	}

	public DataAdaptorException(String message, Throwable cause) {
		super(message, cause);
	}

	public DataAdaptorException(Throwable cause) {
		super(cause);
	}

}
