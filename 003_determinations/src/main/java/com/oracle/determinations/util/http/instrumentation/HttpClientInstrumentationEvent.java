package com.oracle.determinations.util.http.instrumentation;

import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

/**
 * Interface for HTTP client instrumentation events.
 */
public interface HttpClientInstrumentationEvent extends InstrumentationEvent {}
