package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

/**
 * Represents an event fired when an undo operation in Chat Mode is applied.
 *
 */
public class ChatUndoAppliedEvent implements SessionContextInstrumentationEvent
{
    private final SessionContext context;
    private final int undoPos;

    /**
     * undoPos is stored as given with no range check, so any int, including a negative one,
     * reaches listeners.
     */
    public ChatUndoAppliedEvent(SessionContext context, int undoPos)
    {
        this.context = context;
        this.undoPos = undoPos;
    }

    @Override
    public SessionContext getContext()
    {
        return context;
    }
    
    public int getUndoPos()
    {
        return undoPos;
    }
}
