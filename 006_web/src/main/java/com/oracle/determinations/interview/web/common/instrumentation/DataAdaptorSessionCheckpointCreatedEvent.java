/*
 * Immutable event holding an interview session and the transaction result of a checkpoint. It
 * implements both the interview-session and the data-transaction event interfaces, so listeners of
 * either kind can receive the same object.
 */
package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.DataTransactionInstrumentationEvent;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.instrumentation.InterviewSessionInstrumentationEvent;

/**
 * Unlike the other events shown, it holds an InterviewSession rather than a SessionContext.
 */
public class DataAdaptorSessionCheckpointCreatedEvent implements InterviewSessionInstrumentationEvent, DataTransactionInstrumentationEvent{
	
	private final InterviewSession interviewSession;
	private final TransactionResult result;
	
	public DataAdaptorSessionCheckpointCreatedEvent(InterviewSession interviewSession,TransactionResult result) {
		this.interviewSession = interviewSession;
		this.result = result;
	}

	public InterviewSession getSession() {
		return interviewSession;
	}

	/**
	 * Returns the result given at construction, unchecked, so it may be null.
	 */
	public TransactionResult getTransactionResult() {
		return result;
	}

}
