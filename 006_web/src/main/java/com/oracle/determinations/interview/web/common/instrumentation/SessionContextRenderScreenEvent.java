/*
 * Event pairing a SessionContext with the InterviewScreen being rendered for the user. Both values
 * are set once in the constructor. Listeners read them through getContext and getInterviewScreen.
 */
package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

/**
 * Represents an event fired when a user screen is being rendered for a user.
 *
 */
public class SessionContextRenderScreenEvent implements SessionContextScreenEvent
{
    private final SessionContext context;

    private final InterviewScreen screen;

    public SessionContextRenderScreenEvent(SessionContext context, InterviewScreen screen)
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
     * Returns the screen passed at construction, the one about to be rendered.
     */
    public InterviewScreen getInterviewScreen()
    {
        return screen;
    }
}
