package com.oracle.determinations.assess.batch.event;

import com.oracle.determinations.assess.batch.BatchCase;

import java.text.MessageFormat;

/**
 * Represents a batch event for a case read error.
 */
public class BatchCaseReadErrorEvent extends BatchReadErrorEvent {

    /** Name for this type of event. */
    private static final String NAME = "case-read-error";

    /** Message format for this type of event. */
    private static final String MESSAGE_TEMPLATE = "Error reading case ''{0}'': {1}";

    /**
     * Create a new {@link BatchCaseReadErrorEvent} instance.
     *
     * @param c The case.
     * @param message The message.
     */
    public BatchCaseReadErrorEvent(final BatchCase c, final String message) {
        // A case error is not tied to one entity instance. It is filed under entity "global" with
        // a null instance id, so hasInstanceId() returns false.
        super(NAME,
              "global",
              null,
              MessageFormat.format(MESSAGE_TEMPLATE, c.getId(), message));
    }
}
