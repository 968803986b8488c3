package com.oracle.determinations.util.plugins.instrumentation;

/**
 * A plugin that receives the instrumentation events of the objects it is attached to. It tests
 * each event's type to pick the ones it handles.
 */
public interface InstrumentationPlugin {

	/**
	 * @param sender the object the event is about, or null when logged without one
	 * @param event the event
	 */
	void log(Object sender, InstrumentationEvent event);
}
