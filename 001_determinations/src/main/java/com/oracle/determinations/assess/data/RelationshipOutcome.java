/*
 * Relationship form of an outcome. Its constructors pass directly to AssessOutcome, which holds
 * the id, parent, report and config.
 */
package com.oracle.determinations.assess.data;

import com.oracle.determinations.assess.AssessDecisionReportFlags;

import java.util.Set;

/**
 * Assess relationship outcome.
 *
 */
public final class RelationshipOutcome
        extends AssessOutcome
{

    public RelationshipOutcome(String id, byte knownOutcomeStyle, byte unknownOutcomeStyle, Set<AssessDecisionReportFlags> reportFlags)
    {
        super(id, knownOutcomeStyle, unknownOutcomeStyle, reportFlags);
    }

    public RelationshipOutcome(String id, DecisionReportConfig config)
    {
        super(id, config);
    }

    /**
     * Same value as getId, offered under the relationship name.
     */
    public String getRelationshipId()
    {
        return id;
    }

    @Override
    public String toString()
    {
        // The output has the same layout as AttributeOutcome's. Only the leading class label
        // differs, so the two kinds can be told apart in logs.
        final StringBuilder sb = new StringBuilder("RelationshipOutcome { ");
        sb.append("id = '").append(id);
        sb.append("', parent = ").append(parent);
        sb.append(", dr = ").append(dr);
        sb.append(", config = ").append(config);
        sb.append(" }");
        return sb.toString();
    }
}
