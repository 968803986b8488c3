package com.oracle.determinations.interview.web.common.instrumentation;

/**
 * This interface represents all events fired by a {@code DataAdaptor}'s {@code DataAdaptorSession}.
 *
 */
public interface DataAdaptorSessionInstrumentationEvent extends SessionContextInstrumentationEvent
{

}
