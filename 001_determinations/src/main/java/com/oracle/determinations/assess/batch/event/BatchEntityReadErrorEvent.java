package com.oracle.determinations.assess.batch.event;

import java.text.MessageFormat;

/**
 * Represents a batch event for an entity read error.
 */
public class BatchEntityReadErrorEvent extends BatchReadErrorEvent {

    /** Name for this type of event. */
    private static final String NAME = "entity-read-error";

    /** Message format for this type of event. */
    private static final String MESSAGE_TEMPLATE = "Error reading entity: {0}";

    /**
     * Create a new {@link BatchEntityReadErrorEvent} instance.
     *
     * @param entityId The entity id.
     * @param instanceId The instance id.
     * @param message The message.
     */
    public BatchEntityReadErrorEvent(final String entityId, final Object instanceId, final String message) {
        // Only the message is formatted, because the ids travel as separate fields. Message "bad"
        // gives "Error reading entity: bad".
        super(NAME, entityId, instanceId, MessageFormat.format(MESSAGE_TEMPLATE, message));
    }
}
