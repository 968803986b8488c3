package com.oracle.determinations.util.plugins.events.handlers;

/**
 * Marker for event handlers. A handler interface declares
 * {@code void handleEvent(Object sender, SomeEvent event)} for the event class it receives.
 */
public interface EventHandler {
}
