package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

/**
 * The {@code SessionContextInstrumentationEvent} interface represents all events that carry
 * a session context.
 *
 */
public interface SessionContextInstrumentationEvent extends InstrumentationEvent
{
    /**
     * Lets a listener handle all these events through one accessor for the session context.
     */
    public SessionContext getContext();
}
