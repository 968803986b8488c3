package com.oracle.determinations.assess.batch.event;

import com.oracle.determinations.assess.data.AssessWarningRuleEvent;

/**
 * Event that arises from an assess warning.
 */
public class BatchAssessWarningEvent extends BatchWarningEvent {

    /** Name for warning events. */
    private static final String ASSESS_RULE_WARNING_NAME = "assess-rule-warning";

    /**
     * Create a new {@link BatchAssessWarningEvent} instance.
     *
     * @param assessWarningRuleEvent The {@link AssessWarningRuleEvent}.
     */
    public BatchAssessWarningEvent(final AssessWarningRuleEvent assessWarningRuleEvent) {
        // The warning's identifier must be non-null. BatchWarningEvent always sets the attribute
        // name to null, so warnings never name an attribute.
        super(ASSESS_RULE_WARNING_NAME,
              assessWarningRuleEvent.getEntityInstanceIdentifier().getEntityId(),
              assessWarningRuleEvent.getEntityInstanceIdentifier().getInstanceId(),
              assessWarningRuleEvent.getMessage());
    }
}
