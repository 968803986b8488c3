/*
 * Event fired after a screen's data has been applied within a session. It holds three things: the
 * SessionContext, the InterviewScreen whose data was applied, and the TransactionResult of that
 * application. All three are set once in the constructor and exposed unchanged by getters.
 */
package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

/**
 * Represents an event fired when a user screen's data is applied for a user. 
 *
 */
public class SessionContextScreenDataAppliedEvent implements SessionContextScreenEvent
{
    private final SessionContext context;
    private final InterviewScreen screen;
    /**
     * Outcome of applying the screen's data, so listeners can tell how the apply went.
     */
    private final TransactionResult result;
    

    public SessionContextScreenDataAppliedEvent(SessionContext context, InterviewScreen screen, TransactionResult result)
    {
        this.context = context;
        this.screen = screen;
        this.result = result;
    }

    @Override
    public SessionContext getContext()
    {
        return context;
    }

    public InterviewScreen getInterviewScreen()
    {
        return screen;
    }

    /**
     * Returns the transaction result stored at construction.
     */
    public TransactionResult getResult()
    {
        return result;
    }
}
