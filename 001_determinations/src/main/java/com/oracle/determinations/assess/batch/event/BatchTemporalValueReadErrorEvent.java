package com.oracle.determinations.assess.batch.event;

import com.oracle.determinations.assess.data.AssessEntityInstance;
import com.oracle.determinations.engine.Attribute;

import java.text.MessageFormat;

/**
 * Represents a batch event for an attribute temporal value read error.
 */
public class BatchTemporalValueReadErrorEvent extends BatchReadErrorEvent {

    /** Name for this type of event. */
    private static final String NAME = "temporal-value-read-error";

    /** Message format for this type of event for the attribute itself. */
    private static final String MESSAGE_TEMPORAL_ATTRIBUTE_TEMPLATE = "Error reading temporal value of attribute ''{0}'': {1}";

    /** Message format for this type of event for a temporal value property. */
    private static final String MESSAGE_TEMPORAL_PROPERTY_TEMPLATE = "Error reading temporal value property ''{0}'' of attribute ''{1}'': {2}";

    /**
     * Create a new {@link BatchTemporalValueReadErrorEvent} instance.
     *
     * @param entityInstance The entity.
     * @param attribute The attribute.
     * @param message The message.
     */
    public BatchTemporalValueReadErrorEvent(final AssessEntityInstance entityInstance,
                                            final Attribute attribute,
                                            final String message) {
        // Used when the temporal value itself could not be read. Name "age" with message "bad"
        // gives "Error reading temporal value of attribute 'age': bad".
        super(NAME,
              entityInstance,
              MessageFormat.format(MESSAGE_TEMPORAL_ATTRIBUTE_TEMPLATE, attribute.getName(), message));
    }

    /**
     * Create a new {@link BatchTemporalValueReadErrorEvent} instance.
     *
     * @param entityInstance The entity instance.
     * @param attribute The attribute.
     * @param temporalPropertyName The temporal property.
     * @param message The error message.
     */
    public BatchTemporalValueReadErrorEvent(final AssessEntityInstance entityInstance,
                                            final Attribute attribute,
                                            final String temporalPropertyName,
                                            final String message) {
        // The property name fills {0} and the attribute name fills {1}, matching the template.
        // Each doubled quote prints as one literal quote.
        super(NAME,
              entityInstance,
              MessageFormat.format(MESSAGE_TEMPORAL_PROPERTY_TEMPLATE,
                                   temporalPropertyName,
                                   attribute.getName(),
                                   message));
    }
}
