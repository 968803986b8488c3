/*
 * Null-tolerant front for InstrumentationDispatcher: both log methods end in the three-argument
 * form, which checks the container and its dispatcher before passing the event on.
 */
package com.oracle.determinations.util.plugins.instrumentation;

/**
 * Logs instrumentation events to a container's dispatcher. A null container, or one without a
 * dispatcher, drops the event.
 */
public final class InstrumentationUtils {

	private InstrumentationUtils() {
		// static methods only
	}

	public static void log(InstrumentationDispatchContainer container, InstrumentationEvent event) {
		// Logs with a null sender.
		log(container, null, event);
	}

	public static void log(InstrumentationDispatchContainer container, Object sender, InstrumentationEvent event) {
		if (container != null) {
			InstrumentationDispatcher dispatcher = container.getInstrumentationDispatcher();
			if (dispatcher != null) {
				dispatcher.log(sender, event);
			}
		}
	}
}
