package com.oracle.determinations.assess.batch.event;

import com.oracle.determinations.assess.data.AssessEntityInstance;
import com.oracle.determinations.engine.Relationship;

import java.text.MessageFormat;

/**
 * Represents a batch event for a relationship read error.
 */
public class BatchRelationshipReadErrorEvent extends BatchReadErrorEvent {

    /** Name for this type of event. */
    private static final String NAME = "relationship-read-error";

    /** Message format for this type of event. */
    private static final String MESSAGE_FORMAT = "Error reading relationship ''{0}'': {1}";

    /**
     * Create a new {@link BatchRelationshipReadErrorEvent} instance.
     *
     * @param entityInstance The entity.
     * @param relationship The relationship.
     * @param message The message.
     */
    public BatchRelationshipReadErrorEvent(final AssessEntityInstance entityInstance,
                                           final Relationship relationship,
                                           final String message) {
        // The relationship must be non-null for getName(). Name "owns" with message "bad" gives
        // "Error reading relationship 'owns': bad".
        super(NAME, entityInstance, MessageFormat.format(MESSAGE_FORMAT, relationship.getName(), message));
    }
}
