/*
 * Event carrying a newly created SessionContext to instrumentation listeners. The context is fixed
 * at construction and returned as-is by getContext.
 */
package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

/**
 * Represents an event fired when a session context is created.
 *
 */
public class SessionContextCreatedEvent implements SessionContextInstrumentationEvent
{
    private final SessionContext context;

    public SessionContextCreatedEvent(SessionContext context)
    {
        this.context = context;
    }

    @Override
    public SessionContext getContext()
    {
        return context;
    }
}
