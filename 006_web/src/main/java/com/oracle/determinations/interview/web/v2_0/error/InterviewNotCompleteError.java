/*
 * Error with a fixed message for a submit that came too early; it takes no arguments and keeps
 * nothing beyond the message passed to GenericError.
 */
package com.oracle.determinations.interview.web.v2_0.error;

import com.oracle.determinations.interview.engine.data.error.GenericError;

import java.io.Serializable;

/**
 * A submit screen was submitted while an earlier screen of the interview still has questions
 * that need an answer.
 */
public class InterviewNotCompleteError extends GenericError implements Serializable {

	private static final long serialVersionUID = -2985412208436245921L;

	public InterviewNotCompleteError() {
		super("The interview can not be submitted until all required information has been provided.");
	}
}
