package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

/**
 * Represents an event fired when a user session restart is processed.
 *
 */
public class SessionContextRestartSessionEvent implements SessionContextInstrumentationEvent
{
    private final SessionContext context;

    /**
     * Carries only the context, so any restart details must be read from it.
     */
    public SessionContextRestartSessionEvent(SessionContext context)
    {
        this.context = context;
    }

    @Override
    public SessionContext getContext()
    {
        return context;
    }
}
