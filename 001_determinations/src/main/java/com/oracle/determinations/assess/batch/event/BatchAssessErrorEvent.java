package com.oracle.determinations.assess.batch.event;

import com.oracle.determinations.assess.data.AssessErrorRuleEvent;
import com.oracle.determinations.assess.data.AssessValueError;

/**
 * Event that arises from an assess error.
 */
public class BatchAssessErrorEvent extends BatchErrorEvent {

    /** Name for process error events. */
    private static final String ASSESS_PROCESS_ERROR_NAME = "assess-process-error";

    /** Name for rule error events. */
    private static final String ASSESS_RULE_ERROR_NAME = "assess-rule-error";

    /** Name for value error events. */
    private static final String ASSESS_VALUE_ERROR_NAME = "assess-value-error";

    /**
     * Create a new {@link BatchAssessErrorEvent} instance.
     *
     * @param entityId Entity identifier.
     * @param instanceId Instance identifier.
     * @param message Error message.
     */
    public BatchAssessErrorEvent(final String entityId, final Object instanceId, final String message) {
        // Process errors carry no attribute, so the attribute name is null. The event is named
        // "assess-process-error" and any instance id, including null, passes through unchanged.
        super(ASSESS_PROCESS_ERROR_NAME, entityId, instanceId, null, message);
    }

    /**
     * Create a new {@link BatchAssessErrorEvent} instance.
     *
     * @param assessErrorRuleEvent The {@link AssessErrorRuleEvent}.
     */
    public BatchAssessErrorEvent(final AssessErrorRuleEvent assessErrorRuleEvent) {
        // The rule event's identifier must be non-null, because both ids are read from it. Rule
        // errors never carry an attribute name.
        super(ASSESS_RULE_ERROR_NAME,
              assessErrorRuleEvent.getEntityInstanceIdentifier().getEntityId(),
              assessErrorRuleEvent.getEntityInstanceIdentifier().getInstanceId(),
              null,
              assessErrorRuleEvent.getMessage());
    }

    /**
     * Create a new {@link BatchAssessErrorEvent} instance.
     *
     * @param assessValueError The {@link AssessValueError}.
     */
    public BatchAssessErrorEvent(final AssessValueError assessValueError) {
        // Only value errors pass an attribute name through, so only these events can return a
        // non-null getAttributeName().
        super(ASSESS_VALUE_ERROR_NAME,
              assessValueError.getEntityId(),
              assessValueError.getInstanceId(),
              assessValueError.getAttributeName(),
              assessValueError.getMessage());
    }
}
