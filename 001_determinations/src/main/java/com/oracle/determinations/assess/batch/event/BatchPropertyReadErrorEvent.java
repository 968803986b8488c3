package com.oracle.determinations.assess.batch.event;

import java.text.MessageFormat;

/**
 * Represents a batch event for a property read error.
 */
public class BatchPropertyReadErrorEvent extends BatchReadErrorEvent {

    /** Name for this type of event. */
    private static final String NAME = "property-read-error";

    /** Message format for this type of event. */
    private static final String MESSAGE_TEMPLATE = "Error reading property ''{0}'': {1}";

    /**
     * Create a new {@link BatchPropertyReadErrorEvent} instance.
     *
     * @param entityId The entity id.
     * @param instanceId The instance id.
     * @param propertyName The property name.
     * @param message The message.
     */
    public BatchPropertyReadErrorEvent(final String entityId,
                                       final Object instanceId,
                                       final String propertyName,
                                       final String message) {
        // Unlike the other read errors, this takes raw ids rather than an entity instance.
        // Property "x" with message "bad" gives "Error reading property 'x': bad".
        super(NAME,
              entityId,
              instanceId,
              MessageFormat.format(MESSAGE_TEMPLATE, propertyName, message));
    }
}
