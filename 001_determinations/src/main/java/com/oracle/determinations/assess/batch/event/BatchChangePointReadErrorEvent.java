package com.oracle.determinations.assess.batch.event;

import com.oracle.determinations.assess.data.AssessEntityInstance;
import com.oracle.determinations.engine.Attribute;

import java.text.MessageFormat;

/**
 * Represents a batch event for an attribute change point read error.
 */
public class BatchChangePointReadErrorEvent extends BatchReadErrorEvent {

    /** Name for this type of event. */
    private static final String NAME = "change-point-read-error";

    /** Message format for this type of event for the attribute itself. */
    private static final String MESSAGE_CHANGE_POINT_ATTRIBUTE_TEMPLATE = "Error reading change point of attribute ''{0}'': {1}";

    /** Message format for this type of event for a change point property. */
    private static final String MESSAGE_CHANGE_POINT_PROPERTY_TEMPLATE = "Error reading change point property ''{0}'' of attribute ''{1}'': {2}";

    /**
     * Create a new {@link BatchChangePointReadErrorEvent} instance.
     *
     * @param entityInstance The entity.
     * @param attribute The attribute.
     * @param message The message.
     */
    public BatchChangePointReadErrorEvent(final AssessEntityInstance entityInstance,
                                          final Attribute attribute,
                                          final String message) {
        // Used when the change point as a whole could not be read. Name "age" with message "bad"
        // gives "Error reading change point of attribute 'age': bad".
        super(NAME,
              entityInstance,
              MessageFormat.format(MESSAGE_CHANGE_POINT_ATTRIBUTE_TEMPLATE, attribute.getName(), message));
    }

    /**
     * Create a new {@link BatchChangePointReadErrorEvent} instance.
     *
     * @param entityInstance The entity instance.
     * @param attribute The attribute.
     * @param changePointPropertyName The change point property.
     * @param message The error message.
     */
    public BatchChangePointReadErrorEvent(final AssessEntityInstance entityInstance,
                                          final Attribute attribute,
                                          final String changePointPropertyName,
                                          final String message) {
        // The property name fills {0} and the attribute name fills {1}, matching the template.
        // Swapping them would swap the names in the text rather than fail.
        super(NAME,
              entityInstance,
              MessageFormat.format(MESSAGE_CHANGE_POINT_PROPERTY_TEMPLATE,
                                   changePointPropertyName,
                                   attribute.getName(),
                                   message));
    }
}
