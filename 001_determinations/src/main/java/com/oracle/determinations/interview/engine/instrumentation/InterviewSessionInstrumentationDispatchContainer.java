/*
 * Extends the instrumentation dispatch container so code dispatching events can also obtain the
 * interview session it serves.
 */
package com.oracle.determinations.interview.engine.instrumentation;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationDispatchContainer;

public interface InterviewSessionInstrumentationDispatchContainer extends InstrumentationDispatchContainer {
	
	public InterviewSession getInterviewSession();

}
