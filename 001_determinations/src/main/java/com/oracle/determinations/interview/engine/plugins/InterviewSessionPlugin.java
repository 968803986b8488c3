package com.oracle.determinations.interview.engine.plugins;

/**
 * Marker for the plugins an interview session instantiates for itself. The session attaches the
 * ones it recognises (instrumentation plugins) and ignores the others with a warning.
 */
public interface InterviewSessionPlugin {
}
