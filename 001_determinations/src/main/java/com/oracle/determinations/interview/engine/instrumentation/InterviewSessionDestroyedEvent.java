/*
 * Carries the interview session being destroyed, exposing it to instrumentation listeners through
 * the shared session-event interface.
 */
package com.oracle.determinations.interview.engine.instrumentation;

import com.oracle.determinations.interview.engine.InterviewSession;

public class InterviewSessionDestroyedEvent implements InterviewSessionInstrumentationEvent {
	
	private final InterviewSession session;
	
	public InterviewSessionDestroyedEvent(InterviewSession session) {
		this.session = session;
	}
	
	@Override
	public InterviewSession getSession() {
		return session;
	}

}
