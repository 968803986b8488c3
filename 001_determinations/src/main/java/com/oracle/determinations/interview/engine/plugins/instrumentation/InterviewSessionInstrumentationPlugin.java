package com.oracle.determinations.interview.engine.plugins.instrumentation;

import com.oracle.determinations.interview.engine.plugins.InterviewSessionPlugin;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationPlugin;

/**
 * An interview session plugin that receives the session's instrumentation events.
 */
public interface InterviewSessionInstrumentationPlugin extends InterviewSessionPlugin, InstrumentationPlugin {
}
