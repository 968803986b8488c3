/*
 * Error with a fixed message for a linear interview that cannot advance; it takes no arguments and
 * keeps nothing beyond the message passed to GenericError.
 */
package com.oracle.determinations.interview.web.v2_0.error;

import com.oracle.determinations.interview.engine.data.error.GenericError;

import java.io.Serializable;

/**
 * A linear interview can not move past its furthest screen while a screen up to it still has
 * questions that need an answer.
 */
public class NoProgressLinearInterviewError extends GenericError implements Serializable {

	private static final long serialVersionUID = 8630259947611203378L;

	public NoProgressLinearInterviewError() {
		super("The interview can not continue until all required information on this and previous screens has been provided.");
	}
}
