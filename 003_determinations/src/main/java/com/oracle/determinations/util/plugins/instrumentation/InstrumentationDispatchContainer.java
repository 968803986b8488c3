package com.oracle.determinations.util.plugins.instrumentation;

/**
 * An object that instrumentation events can be logged against.
 */
public interface InstrumentationDispatchContainer {

	/**
	 * @return the dispatcher for this object, or null when it has none
	 */
	InstrumentationDispatcher getInstrumentationDispatcher();
}
