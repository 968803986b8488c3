/*
 * One object serves both as a thrown exception and as an error value, so it can be thrown from
 * restore code or collected into an error list; any cause must be an Exception.
 */
package com.oracle.determinations.interview.engine.exceptions;

import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

/**
 * Thrown when a checkpoint can not be read or does not fit the policy model it is restored into.
 * It is also an interview {@link Error}, so a failed restore can be reported with the other errors
 * of a transaction.
 */
public class SessionRestoreException extends InterviewEngineException implements Error {

	private static final long serialVersionUID = 1922794012667262133L;

	public SessionRestoreException(String message) {
		super(message);
	}

	public SessionRestoreException(String message, Exception cause) {
		super(message, cause);
	}

	/**
	 * A restore failure belongs to no control.
	 */
	@Override
	public boolean isRelated(InterviewControl ctrl) {
		return false;
	}
}
