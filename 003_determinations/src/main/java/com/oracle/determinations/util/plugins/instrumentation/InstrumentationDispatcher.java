/*
 * Fans each logged instrumentation event out to every registered plugin, in the order they were
 * added, with sender and event passed unchanged.
 */
package com.oracle.determinations.util.plugins.instrumentation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Passes instrumentation events to the registered plugins, in registration order. A plugin that
 * fails is logged and does not stop the others or the caller.
 */
public class InstrumentationDispatcher {

	private static final Logger LOGGER = LogManager.getLogger(InstrumentationDispatcher.class);

	/**
	 * Copy-on-write, so plugins may be added while an event is being dispatched; that dispatch
	 * goes over the list as it stood when it began.
	 */
	private final List<InstrumentationPlugin> plugins = new CopyOnWriteArrayList<>();

	public void registerInstrumentationPlugin(InstrumentationPlugin plugin) {
		this.plugins.add(plugin);
	}

	public void log(Object sender, InstrumentationEvent event) {
		for (InstrumentationPlugin plugin : this.plugins) {
			try {
				plugin.log(sender, event);
			} catch (RuntimeException e) {
				LOGGER.error("Instrumentation plugin " + plugin.getClass().getName() + " failed on " + event.getClass().getName(), e);
			}
		}
	}
}
