package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

/**
 * Represents an event fired when the Data Adaptor Session completes an operation to seed the
 * managed session.
 * <p>
 * The event contains the {@link SessionContext} within which the operation occurred, and the {@link TransactionResult}
 * of the seeding performed by the Data Adaptor Session.
 * 
 *
 */
public class DataAdaptorSessionSeededEvent implements SessionContextInstrumentationEvent
{
    private final SessionContext context;
    private final TransactionResult result;

    /**
     * This class implements SessionContextInstrumentationEvent directly, not
     * DataAdaptorSessionInstrumentationEvent. A listener testing for the latter does not match it.
     */
    public DataAdaptorSessionSeededEvent(SessionContext context, TransactionResult result)
    {
        this.context = context;
        this.result = result;
    }

    @Override
    public SessionContext getContext()
    {
        return context;
    }

    public TransactionResult getResult()
    {
        return result;
    }
}
