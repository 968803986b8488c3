package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

/**
 * Represents an event fired when Chat Mode comes to an end or finishes.
 *
 */
public class ChatEndEvent implements SessionContextInstrumentationEvent
{
    private final SessionContext context;

    /**
     * Carries only the session context, so any end-of-chat state must be read from it.
     */
    public ChatEndEvent(SessionContext context)
    {
        this.context = context;
    }

    @Override
    public SessionContext getContext()
    {
        return context;
    }
}
