/*
 * Declares a plugin that is both a platform plugin and an instrumentation plugin, and that returns
 * an instance built for given session-context registration arguments.
 */
package com.oracle.determinations.interview.web.common.plugins.instrumentation;

import com.oracle.determinations.interview.web.common.plugins.PlatformPlugin;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationPlugin;

public interface SessionContextInstrumentationPlugin extends PlatformPlugin, InstrumentationPlugin
{
    public SessionContextInstrumentationPlugin getInstance(SessionContextInstrumentationRegisterArgs args);
}
