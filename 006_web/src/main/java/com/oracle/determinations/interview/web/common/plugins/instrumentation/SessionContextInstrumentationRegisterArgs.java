/*
 * Registration arguments that carry the SessionContext a session-context instrumentation plugin's
 * getInstance is given. The context is set once at construction and only read afterwards.
 */
package com.oracle.determinations.interview.web.common.plugins.instrumentation;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.util.plugins.RegisterArgs;

public class SessionContextInstrumentationRegisterArgs implements RegisterArgs
{
    private final SessionContext context;

    public SessionContextInstrumentationRegisterArgs(SessionContext context)
    {
        this.context = context;
    }

    public SessionContext getContext()
    {
        return context;
    }

}
