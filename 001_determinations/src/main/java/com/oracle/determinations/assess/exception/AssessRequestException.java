package com.oracle.determinations.assess.exception;

/**
 * The {@code AssessRequestException} exception indicates that the caller
 * submitted data in a way the assess runtime does not allow.
 */
public class AssessRequestException extends RuntimeException
{

	/**
	 * Instantiates a new {@code AssessRequestException}
	 *
	 * @param sMessage  a message to be displayed by this exception.
	 */
	public AssessRequestException(String sMessage)
	{
		// Extends RuntimeException directly, so a handler that catches AssessException does not
		// catch this one.
		super(sMessage);
	}

}
