package com.oracle.determinations.assess.data;

import com.oracle.determinations.assess.AssessDecisionReportFlags;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/**
 * Decision report configuration.
 *
 */
public final class DecisionReportConfig
{
    private final byte knownOutcomeStyle;
    private final byte unknownOutcomeStyle;
    private final EnumSet<AssessDecisionReportFlags> decisionReportFlags;

    /**
     * Shared instance with both styles set to value only and no flags; no field can change, so one
     * instance serves all callers.
     */
    public static final DecisionReportConfig VALUE_ONLY =
            new DecisionReportConfig(OutcomeStyle.VALUE_ONLY, OutcomeStyle.VALUE_ONLY);

    public DecisionReportConfig(byte knownOutcomeStyle, byte unknownOutcomeStyle)
    {
        // toString is called only for its check; an unknown style byte throws
        // IllegalArgumentException before any field is set.
        OutcomeStyle.toString(knownOutcomeStyle); // validate for exception
        OutcomeStyle.toString(unknownOutcomeStyle); // validate for exception

        this.knownOutcomeStyle = knownOutcomeStyle;
        this.unknownOutcomeStyle = unknownOutcomeStyle;
        this.decisionReportFlags = EnumSet.noneOf(AssessDecisionReportFlags.class);
    }

    public DecisionReportConfig(byte knownOutcomeStyle, byte unknownOutcomeStyle, Set<AssessDecisionReportFlags> flags)
    {
        OutcomeStyle.toString(knownOutcomeStyle); // validate for exception
        OutcomeStyle.toString(unknownOutcomeStyle); // validate for exception

        this.knownOutcomeStyle = knownOutcomeStyle;
        this.unknownOutcomeStyle = unknownOutcomeStyle;
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so empty or null
        // input gets noneOf. Copying means later changes to the caller's set do not reach this
        // config.
        this.decisionReportFlags =
                (flags != null && ! flags.isEmpty()) ? EnumSet.copyOf(flags) : EnumSet.noneOf(AssessDecisionReportFlags.class);
    }

    public byte getKnownOutcomeStyle()
    {
        return knownOutcomeStyle;
    }

    public byte getUnknownOutcomeStyle()
    {
        return unknownOutcomeStyle;
    }

    /**
     * Returns true if silently invisible decision nodes will be included in the decision report.
     *
     * @return true if silently invisible decision nodes will be included in the decision report.
     */
    public boolean getShowSilent()
    {
        return decisionReportFlags.contains(AssessDecisionReportFlags.ShowSilent);
    }

    /**
     * Returns true if invisible decision nodes will be included in the decision report.
     *
     * @return true if invisible decision nodes will be included in the decision report.
     */
    public boolean getShowInvisible()
    {
        return decisionReportFlags.contains(AssessDecisionReportFlags.ShowInvisible);
    }

    /**
     * True only when the ResolveRels flag was given.
     */
    public boolean getResolveUnknownRels()
    {
        return decisionReportFlags.contains(AssessDecisionReportFlags.ResolveRels);
    }

    public Set<AssessDecisionReportFlags> getDecisionReportFlags()
    {
        // Read-only view over the internal set, so callers cannot change the flags through it.
        return Collections.unmodifiableSet(decisionReportFlags);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        DecisionReportConfig that = (DecisionReportConfig) o;
        // Two configs are equal when both styles and the full flag set match; the order in which
        // flags were passed does not matter.
        return knownOutcomeStyle == that.knownOutcomeStyle &&
               unknownOutcomeStyle == that.unknownOutcomeStyle &&
               decisionReportFlags.equals(that.decisionReportFlags);
    }

    @Override
    public int hashCode()
    {
        // Uses the same three fields as equals, keeping equal configs at equal hash codes.
        return Objects.hash(knownOutcomeStyle, unknownOutcomeStyle, decisionReportFlags);
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("DecisionReportConfig { ");
        sb.append("decisionReportFlags = ").append(decisionReportFlags);
        sb.append(", knownOutcomeStyle = ").append(OutcomeStyle.toString(knownOutcomeStyle));
        sb.append(", unknownOutcomeStyle = ").append(OutcomeStyle.toString(unknownOutcomeStyle));
        sb.append(" }");
        return sb.toString();
    }
}
