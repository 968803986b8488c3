/*
 * Event pairing a SessionContext with the InterviewScreen the user submitted. Both values are set
 * once in the constructor and exposed through getContext and getInterviewScreen.
 */
package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

/**
 * Represents an event fired when a user screen is submitted for a user. 
 *
 */
public class SessionContextSubmitScreenEvent implements SessionContextScreenEvent
{
    private final SessionContext context;
    private final InterviewScreen screen;
    

    public SessionContextSubmitScreenEvent(SessionContext context, InterviewScreen screen)
    {
        this.context = context;
        this.screen = screen;
    }

    @Override
    public SessionContext getContext()
    {
        return context;
    }

    /**
     * Returns the screen passed at construction, the one being submitted.
     */
    public InterviewScreen getInterviewScreen()
    {
        return screen;
    }

}
