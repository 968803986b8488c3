package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when a user supplies an invalid value to the engine
 */
public class InvalidValueException extends InterviewEngineException
{

	private static final long serialVersionUID = 4961526207184447890L;
	private final Object invalidVal;

	public InvalidValueException(Object value) {
		// A null value appears as "unknown" in the message, but the getter still returns null.
		super("Invalid value: " + (value == null ? "unknown" : value.toString()));
		this.invalidVal = value;
	}

	/**
	 * Retrieves the invalid value that caused the exception
	 */
	public Object getInvalidVal() {
		return this.invalidVal;
	}

}
