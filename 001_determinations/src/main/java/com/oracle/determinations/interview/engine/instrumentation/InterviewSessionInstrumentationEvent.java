/*
 * Marks instrumentation events tied to one interview session; implementers return that session
 * from getSession.
 */
package com.oracle.determinations.interview.engine.instrumentation;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

public interface InterviewSessionInstrumentationEvent extends InstrumentationEvent {
	
	public InterviewSession getSession();

}
