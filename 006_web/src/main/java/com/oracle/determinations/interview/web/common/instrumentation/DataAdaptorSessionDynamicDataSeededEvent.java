package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

/**
 * Represents an event fired when the Data Adaptor Session completes an operation to seed the
 * managed session with dynamic data.
 * <p>
 * The event contains the {@link SessionContext} within which the operation occurred, and the {@link TransactionResult}
 * of the seeding of dynamic data performed by the Data Adaptor Session.
 * 
 *
 */
public class DataAdaptorSessionDynamicDataSeededEvent implements SessionContextInstrumentationEvent
{
    /**
     * This class implements SessionContextInstrumentationEvent directly, so a listener testing for
     * DataAdaptorSessionInstrumentationEvent does not match it.
     */
    private final SessionContext context;
    private final TransactionResult result;

    /**
     * result holds the outcome of the dynamic data seeding and is stored as given.
     */
    public DataAdaptorSessionDynamicDataSeededEvent(SessionContext context, TransactionResult result)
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
