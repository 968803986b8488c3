package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

/**
 * Represents an event fired when a user session restore is processed.
 *
 */
public class SessionContextRestoreSessionEvent implements SessionContextInstrumentationEvent
{
    private final SessionContext context;

    /**
     * Carries only the context, so any restored session state must be read from it.
     */
    public SessionContextRestoreSessionEvent(SessionContext context)
    {
        this.context = context;
    }

    @Override
    public SessionContext getContext()
    {
        return context;
    }
}
