/*
 * Event fired when a new session starts. It carries the SessionContext together with the
 * AuthorizationContainer supplied for that start, so listeners see both.
 */
package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.connector.core.AuthorizationContainer;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

public class SessionContextStartNewSessionEvent implements SessionContextInstrumentationEvent
{
    private final SessionContext context;
    /**
     * Authorization data given when the session was started; it is stored as passed, with no null
     * check.
     */
    private final AuthorizationContainer authContainer;

    public SessionContextStartNewSessionEvent(SessionContext context, AuthorizationContainer authContainer)
    {
        this.context = context;
        this.authContainer = authContainer;
    }

	@Override
	public SessionContext getContext() {
		return context;
	}

	public AuthorizationContainer getAuthorizationContainer()
	{
		return authContainer;
	}
}
