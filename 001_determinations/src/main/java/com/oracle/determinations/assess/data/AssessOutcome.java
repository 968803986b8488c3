package com.oracle.determinations.assess.data;

import com.oracle.determinations.assess.AssessConfig;
import com.oracle.determinations.assess.AssessDecisionReportFlags;
import com.oracle.determinations.engine.Session;

import java.util.Objects;
import java.util.Set;

/**
 * Abstract Assess outcome class.
 *
 */
public abstract class AssessOutcome
{
    /**
     * Set once and never reassigned; for subclasses this is the attribute or relationship
     * identifier.
     */
    protected final String id;
    /**
     * Stays null until setParent is called; the constructors never set it.
     */
    protected AssessEntityInstance parent;
    /**
     * Null until populateResult runs; each later call replaces the previous report.
     */
    protected AssessDecisionReport dr = null;
    protected DecisionReportConfig config;

    /* package-private constructor */
    AssessOutcome(String id,
                  byte knownOutcomeStyle,
                  byte unknownOutcomeStyle,
                  Set<AssessDecisionReportFlags> reportFlags)
    {
        this.id = id;
        // A null or empty flag set becomes an empty set, and an invalid style byte throws
        // IllegalArgumentException from DecisionReportConfig.
        this.config =
                new DecisionReportConfig(knownOutcomeStyle, unknownOutcomeStyle,
                        reportFlags);
    }

    /* package-private constructor */
    AssessOutcome(String id,
                  DecisionReportConfig config)
    {
        this.id = id;
        // This constructor rejects a null config, so config is never null after construction.
        this.config = Objects.requireNonNull(config);
    }

    /**
     * Returns the identifier for this outcome. For {@link AttributeOutcome} this is the identifier of
     * the attribute, for {@link RelationshipOutcome} this is the identifier of
     * the relationship.
     *
     * @return The unique identifier (for the relationship or attribute outcome).
     */
    public String getId()
    {
        return id;
    }

    /**
     * Returns the decision report configuration encapsulated by this instance.
     *
     * @return The decision report configuration for this outcome.
     */
    public DecisionReportConfig getDecisionReportConfig()
    {
        return config;
    }

    /**
     * Sets the decision report configuration for this outcome to the given <code>config</code>
     * instance.
     *
     * @param  config  the decision report configuration (not null). The argument is stored, not copied.
     * @throws  NullPointerException  if <code>config</code> is null
     */
    public void setDecisionReportConfig(DecisionReportConfig config)
    {
        // Replacing the config leaves any existing result in dr unchanged; that report reflects
        // the config in force when populateResult last ran.
        this.config = Objects.requireNonNull(config);
    }

    /**
     * Returns a reference to the {@link AssessEntityInstance assess entity instance} that this
     * {@link AssessOutcome outcome} was generated for.
     *
     * @return the owner entity instance for this outcome.
     */
    public AssessEntityInstance getParent()
    {
        return parent;
    }

    /**
     * Returns the decision report result ({@link AssessDecisionReport}) for this outcome,
     * or <code>null</code> if the decision report has not been populated.
     *
     * @return  the decision report result, or <code>null</code> if the decision report has not been populated.
     *
     * @see #populateResult(AssessConfig config, Session session)
     */
    public AssessDecisionReport getResult()
    {
        return dr;
    }

    /**
     * Generates decision report ({@link AssessDecisionReport}) result for the given <code>config</code> and
     * <code>session</code> instance.
     *
     * @param  config  the given assess config to use (not null)
     * @param  session  the given inference session to use (not null)
     */
    public void populateResult(AssessConfig config, Session session)
    {
        // Passes this outcome itself, so the report is generated from this outcome's current id,
        // parent and config.
        dr = AssessDecisionReport.generate(this, config, session);
    }

    /**
     * package-private call to set the parent instance
     * @param parent the owner entity instance for this outcome
     */
    void setParent(AssessEntityInstance parent)
    {
        // Package-private so only code in this package can attach an outcome to its owning entity
        // instance.
        this.parent = parent;
    }

}
