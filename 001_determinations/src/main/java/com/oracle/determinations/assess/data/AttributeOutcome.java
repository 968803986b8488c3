/*
 * Attribute form of an outcome. Both constructors pass straight to AssessOutcome, so style
 * validation and the non-null config check happen there.
 */
package com.oracle.determinations.assess.data;

import com.oracle.determinations.assess.AssessDecisionReportFlags;

import java.util.Set;

/**
 * Assess attribute outcome.
 *
 */
public final class AttributeOutcome
        extends AssessOutcome
{

    public AttributeOutcome(String id, byte knownOutcomeStyle, byte unknownOutcomeStyle, Set<AssessDecisionReportFlags> reportFlags)
    {
        super(id, knownOutcomeStyle, unknownOutcomeStyle, reportFlags);
    }

    public AttributeOutcome(String id, DecisionReportConfig config)
    {
        super(id, config);
    }

    /**
     * Returns the attribute identifier of the associated {@link AssessAttribute attribute}.
     *
     * @return the attribute identifier
     */
    public String getAttributeId()
    {
        return id;
    }

    @Override
    public String toString()
    {
        // The parent, report and config are added through their own toString. A null parent or a
        // report not yet populated shows as null, for example AttributeOutcome { id = 'x', parent
        // = null, dr = null, config = ... }.
        final StringBuilder sb = new StringBuilder("AttributeOutcome { ");
        sb.append("id = '").append(id);
        sb.append("', parent = ").append(parent);
        sb.append(", dr = ").append(dr);
        sb.append(", config = ").append(config);
        sb.append(" }");
        return sb.toString();
    }
}
