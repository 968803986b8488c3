package com.oracle.determinations.util.metrics;

import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

/**
 * The Interface MetricsEvent.
 */
public interface MetricsEvent extends InstrumentationEvent {
}
