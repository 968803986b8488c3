/*
 * Adds to the session context event the one screen the event is about, read through
 * getInterviewScreen.
 */
package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.engine.screens.InterviewScreen;

/**
 * A session context event about one interview screen: rendered, its data applied, or submitted.
 */
public interface SessionContextScreenEvent extends SessionContextInstrumentationEvent
{
    public InterviewScreen getInterviewScreen();
}
