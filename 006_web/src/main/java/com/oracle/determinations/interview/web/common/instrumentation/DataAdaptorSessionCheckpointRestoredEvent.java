/*
 * Event holding only the SessionContext in which a data adaptor checkpoint was restored.
 * getContext hands that context back unchanged.
 */
package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

public class DataAdaptorSessionCheckpointRestoredEvent implements SessionContextInstrumentationEvent {
	
	private final SessionContext context;

	public DataAdaptorSessionCheckpointRestoredEvent( SessionContext context) {
		this.context = context;
	}

	@Override
	public SessionContext getContext() {
		return context;
	}

}
