package com.oracle.determinations.assess.batch.event;

/**
 * Represents a batch event that is an error.
 */
public abstract class BatchErrorEvent extends BatchEvent {

    /**
     * Create a new {@link BatchErrorEvent} instance.
     *
     * @param name The event name.
     * @param entityId The entity id.
     * @param instanceId The instance id.
     * @param attributeName The attribute name.
     * @param message The error message.
     */
    protected BatchErrorEvent(final String name,
                              final String entityId,
                              final Object instanceId,
                              final String attributeName,
                              final String message) {
        // Adds no state; only the type separates errors from warnings. The attribute name may be
        // null.
        super(name, entityId, instanceId, attributeName, message);
    }
}
