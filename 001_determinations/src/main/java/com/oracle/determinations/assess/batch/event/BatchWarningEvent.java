package com.oracle.determinations.assess.batch.event;

/**
 * Represents a batch event that is a warning.
 */
public abstract class BatchWarningEvent extends BatchEvent {

    /**
     * Create a new {@link BatchWarningEvent} instance.
     *
     * @param name The event name.
     * @param entityId The entity id.
     * @param instanceId The instance id.
     * @param message The warning message.
     */
    protected BatchWarningEvent(final String name,
                                final String entityId,
                                final Object instanceId,
                                final String message) {
        // Warnings never carry an attribute name, so this always passes null for it.
        super(name, entityId, instanceId, null, message);
    }
}
