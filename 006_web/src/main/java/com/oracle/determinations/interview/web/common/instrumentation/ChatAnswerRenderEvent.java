package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

/**
 * Represents an event fired when an answer in Chat Mode is about to be rendered.
 * 
 *
 */
public class ChatAnswerRenderEvent implements SessionContextInstrumentationEvent
{
    private final SessionContext context;
    private final String ctrlID;

    /**
     * Carries only the context and the ctrlID of the answer about to be rendered, with no outcome
     * flag.
     */
    public ChatAnswerRenderEvent(SessionContext context, String ctrlID)
    {
        this.context = context;
        this.ctrlID = ctrlID;
    }

    public String getCtrlID()
    {
        return ctrlID;
    }

    @Override
    public SessionContext getContext()
    {
        return context;
    }
}
