package com.oracle.determinations.interview.engine.exceptions;

import com.oracle.determinations.interview.engine.data.TransactionResult;

/**
 * An operation against this session has failed.
 */
public class InterviewSessionException extends InterviewEngineException {

	/**
	 * The transaction result travels with the exception for handlers to inspect. It is stored
	 * exactly as given.
	 */
	private final TransactionResult result;
	private static final long serialVersionUID = -6868264114954076951L;

	public InterviewSessionException(String message, TransactionResult result) {
		super(message);
		this.result = result;
	}

	/**
	 * Retrieves the TransactionResult that caused the exception
	 */
	public TransactionResult getResult() {
		return result;
	}

}
