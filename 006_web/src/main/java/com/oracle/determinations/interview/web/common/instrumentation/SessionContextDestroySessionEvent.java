/*
 * Event carrying the SessionContext whose session is being destroyed, so listeners can inspect it
 * through getContext.
 */
package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

/**
 * Represents an event fired when a SessionContext is destroyed.
 *
 */
public class SessionContextDestroySessionEvent implements SessionContextInstrumentationEvent
{
    /**
     * Not declared final, unlike the fields of the other events, though nothing here reassigns it.
     */
    private SessionContext context;

    public SessionContextDestroySessionEvent(SessionContext context)
    {
        this.context = context;
    }

    @Override
    public SessionContext getContext()
    {
        return context;
    }
}
