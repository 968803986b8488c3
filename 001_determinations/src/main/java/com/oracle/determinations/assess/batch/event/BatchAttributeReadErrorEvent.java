package com.oracle.determinations.assess.batch.event;

import com.oracle.determinations.assess.data.AssessEntityInstance;
import com.oracle.determinations.engine.Attribute;

import java.text.MessageFormat;

/**
 * Represents a batch event for an attribute read error.
 */
public class BatchAttributeReadErrorEvent extends BatchReadErrorEvent {

    /** Name for this type of event. */
    private static final String NAME = "attribute-read-error";

    /** Message format for this type of event. */
    private static final String MESSAGE_TEMPLATE = "Error reading attribute ''{0}'': {1}";

    /**
     * Create a new {@link BatchAttributeReadErrorEvent} instance.
     *
     * @param entityInstance The entity.
     * @param attribute The attribute.
     * @param message The message.
     */
    public BatchAttributeReadErrorEvent(final AssessEntityInstance entityInstance,
                                        final Attribute attribute,
                                        final String message) {
        // The doubled quotes are MessageFormat escapes for one literal quote. Name "age" with
        // message "bad" gives "Error reading attribute 'age': bad", and a null message prints as
        // "null".
        super(NAME,
              entityInstance,
              MessageFormat.format(MESSAGE_TEMPLATE, attribute.getName(), message));
    }
}
