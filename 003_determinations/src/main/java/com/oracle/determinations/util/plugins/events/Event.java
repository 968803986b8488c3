package com.oracle.determinations.util.plugins.events;

/**
 * Marker for events fired through an {@link EventDispatcher}.
 */
public interface Event {
}
