package com.oracle.determinations.assess.batch.event;

import com.oracle.determinations.assess.data.AssessEntityInstance;

/**
 * Represents a batch event that is a read error.
 */
public abstract class BatchReadErrorEvent extends BatchErrorEvent {

    /**
     * Create a new {@link BatchReadErrorEvent} instance.
     *
     * @param name The event name.
     * @param entityInstance The entity instance.
     * @param message The message.
     */
    protected BatchReadErrorEvent(final String name,
                                  final AssessEntityInstance entityInstance,
                                  final String message) {
        // Unpacks the instance's identifier into the id-based constructor below. The instance and
        // its identifier must both be non-null, or a NullPointerException is thrown.
        this(name,
             entityInstance.getIdentifier().getEntityId(),
             entityInstance.getIdentifier().getInstanceId(),
             message);
    }

    /**
     * Create a new {@link BatchReadErrorEvent} instance.
     *
     * @param name The event name.
     * @param entityId The entity id.
     * @param instanceId The instance id.
     * @param message The message.
     */
    protected BatchReadErrorEvent(final String name,
                                  final String entityId,
                                  final Object instanceId,
                                  final String message) {
        // Read errors leave the attribute field null. Any attribute or property name appears only
        // inside the formatted message.
        super(name, entityId, instanceId, null, message);
    }
}
