package com.oracle.determinations.util.plugins.instrumentation;

/**
 * Marker for events logged to instrumentation plugins.
 */
public interface InstrumentationEvent {
}
