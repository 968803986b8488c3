package com.oracle.determinations.interview.web.common.plugins;

/**
 * Marker for the plugins the web interview platform instantiates for its hosts, such as the
 * session context instrumentation plugins.
 */
public interface PlatformPlugin
{
}
