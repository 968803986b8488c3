/*
 * Unchecked interview exception for a serialisation failure, holding only a message.
 */
package com.oracle.determinations.interview.engine.exceptions;

/**
 * A serialisation failure was encountered.
 */
public class InterviewSerialisationException extends InterviewEngineException
{

	public InterviewSerialisationException(String message) {
		super(message);
	}

}
