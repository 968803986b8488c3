package com.oracle.determinations.util.plugins.events;

/**
 * An object that events can be fired on.
 */
public interface EventDispatchContainer {

	/**
	 * @return the dispatcher for this object, or null when it takes no events
	 */
	EventDispatcher getEventDispatcher();
}
