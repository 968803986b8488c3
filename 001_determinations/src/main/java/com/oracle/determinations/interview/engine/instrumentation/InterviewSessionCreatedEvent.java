/*
 * Carries the interview session that was just created, so instrumentation listeners can read it
 * through getSession.
 */
package com.oracle.determinations.interview.engine.instrumentation;

import com.oracle.determinations.interview.engine.InterviewSession;

public class InterviewSessionCreatedEvent implements InterviewSessionInstrumentationEvent {
	
	private final InterviewSession session;
	
	public InterviewSessionCreatedEvent(InterviewSession session) {
		this.session = session;
	}
	
	@Override
	public InterviewSession getSession() {
		return session;
	}

}
