package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.RelationshipTarget;
import com.oracle.determinations.engine.eval.Relevance;
import com.oracle.determinations.util.ExecutionTimer;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A Relationship is a directional connection between a source {@link Entity} and a target {@link Entity}.
 * The relationship is navigable in the source to target direction; the opposite direction is available as the
 * symmetric relationship.
 * <p>A relationship is defined by the following
 * <dl>
 * <dt>name</dt>                    <dd>The name of the Relationship.</dd>
 * <dt>source entity</dt>           <dd>The entity type the relationship is navigated from.</dd>
 * <dt>target entity</dt>           <dd>The entity type of the possible target instances of this relationship.</dd>
 * <dt>text</dt>                    <dd>The text associated with the relationship.</dd>
 * <dt>relationship type</dt>       <dd>Determines whether the relationship has a single source and/or a single target.</dd>
 * <dt>isContainment</dt>           <dd>Whether this is a containment relationship.</dd>
 * <dt>isPrimaryDirection</dt>      <dd>Whether this is the primary direction of the relationship.</dd>
 * </dl>
 */
public class Relationship implements ModelItem
{
    
    private final String                m_Name;
    private final Entity                m_Source;
    private final Entity                m_Target;
    private final int                   m_SlotInRulebase;
    /**
     * Stays -1 until the owning entity assigns a slot.
     */
    private       int                   m_SlotInEntity          = -1;
    private final RelationshipType      m_Type;
    private final String                m_Text;
    private       boolean               m_HasPublicName         = false;

    private Relationship                m_SymmetricRelationship;

    private List<AbstractRule>          m_InfluencedRules;
    private Set<AbstractRule>           m_DirtyAllRules         = new HashSet<AbstractRule>();
    private List<RuleScript>            m_DirtyRuleScripts      = new ArrayList<RuleScript>();
    private RuleDirtyTree               m_DirtyTree             = new RuleDirtyTree();

    private final boolean               m_isContainment;
    private final boolean               m_isPrimaryDirection;
    
    private AbstractRule                m_ProvingRule;
    private RuleScript                  m_ProvingScript;
    private DecisionReportCondition     m_SilentExpression;
    private DecisionReportCondition     m_InvisibleExpression;
    
    Relationship(
        final String name, 
        final Entity source, 
        final Entity target, 
        final String text, 
        final RelationshipType type,
        final boolean isContainment,
        final boolean isPrimaryDirection,
        final int rulebaseSlot)
    {
        if (name == null)
            throw new NullPointerException("Relationship name cannot be null");
        if (source == null)
            throw new NullPointerException("Relationship source entity cannot be null");
        if (target == null)
            throw new NullPointerException("Relationship target entity cannot be null");
        if (type == null)
            throw new NullPointerException("Relationship type cannot be null");

        m_Name = name;
        m_Source = source;
        m_Target = target;
        m_Text = text;
        m_Type = type;
        m_isContainment = isContainment;

        m_SlotInRulebase = rulebaseSlot;
        m_isPrimaryDirection = isPrimaryDirection;
    }

    void finishLoading()
    {
        // Must run after every addDirtyRule call, so the tree's minimum rule index reflects all
        // registered rules.
        m_DirtyTree.recalculateMinimumRuleLinearIndex();
    }

    /**
     * Set the symmetric relationship.
     */
    void setSymmetricRelationship(final Relationship symmetric)
    {
        m_SymmetricRelationship = symmetric;
    }

    void setSlotInEntity(final int slot)
    {
        m_SlotInEntity = slot;
    }

    /** {@inheritDoc} */
    @Override
    public String getName()
    {
        return m_Name;
    }

    /**
     * Sets whether the Relationship has a public name.
     */
    void setHasPublicName(final boolean hasPublicName)
    {
        m_HasPublicName = hasPublicName;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasPublicName()
    {
        return m_HasPublicName;
    }

    /**
     * Returns the source Entity.
     * @return the source Entity
     */
    @Override
    public Entity getEntity()
    {
        return getSourceEntity();
    }

    /** {@inheritDoc} */
    @Override
    public boolean canLoadExternally()
    {
        return false;
    }

    /**
     * Returns the source Entity.
     * @return the source Entity
     */
    public Entity getSourceEntity()
    {
        return m_Source;
    }

    /**
     * Returns the target Entity.
     * @return the target Entity
     */
    public Entity getTargetEntity()
    {
        return m_Target;
    }

    /**
     * Returns a Relationship representing the symmetric reverse of this Relationship.
     * @return the symmetric reverse of this Relationship
     */
    public Relationship getSymmetricRelationship()
    {
        return m_SymmetricRelationship;
    }

    /**
     * Returns true if the relationship type allows a single source, false otherwise.
     * Shorthand for <samp>getRelationshipType().isSingleSource()</samp>.
     * @return true if the relationship type allows a single source, false otherwise.
     */
    public boolean isSingleSource()
    {
        return m_Type.isSingleSource();
    }

    /**
     * Returns true if the relationship type allows a single target, false otherwise.
     * Shorthand for <samp>getRelationshipType().isSingleTarget()</samp>.
     * @return true if the relationship type allows a single target, false otherwise.
     */
    public boolean isSingleTarget()
    {
        return m_Type.isSingleTarget();
    }

    /**
     * Returns the type of Relationship.
     * @return the type of Relationship
     */
    public RelationshipType getRelationshipType()
    {
        return m_Type;
    }

    /**
     * Returns the text associated with the Relationship.
     * @return the text associated with the Relationship
     */
    public String getText()
    {
        return m_Text;
    }

    /**
     * Return the substituted text for this {@link Relationship} and the given {@link EntityInstance instance},
     * or null if the session has no sentence text.
     */
    public String getSubstitutedText(EntityInstance instance)
    {
        SentenceText sentenceText = instance.getSession().getSentenceText();
        
        // Null when the session has no sentence text, so callers must handle a null result.
        return sentenceText == null ? null : sentenceText.getSubstitutedPhraseText(this, instance);
    }

    /**
     * Returns the InferencingType that explains how the relationship values are set.
     * @return the InferencingType that explains how the relationship values are set.
     */
    public InferencingType getInferencingType()
    {
        // Proven and used by rules gives intermediate, proven only gives goal, used only gives
        // base level, and neither gives standalone. A proving script alone does not count as
        // proven here.
        boolean influencing = (m_InfluencedRules != null && !m_InfluencedRules.isEmpty());
        boolean influenced  = (m_ProvingRule     != null);

        if (influenced)
        {
            if (influencing)
                return InferencingType.INTERMEDIATE_ATTR;
            return InferencingType.GOAL_ATTR;
        }

        if (influencing)
            return InferencingType.BASE_LEVEL_ATTR;
        return InferencingType.STANDALONE_ATTR;
    }

    /**
     * @return true if this relationship affects any rules, false otherwise
     */
    boolean hasInfluencedRules()
    {
        return m_InfluencedRules != null && !m_InfluencedRules.isEmpty();
    }

    /**
     * Return all rules that take this relationship as input.
     * @return all rules that are dependent on this relationship
     */
    List<AbstractRule> getInfluencedRules()
    {
        if (m_InfluencedRules == null)
            return Collections.emptyList();
        return Collections.unmodifiableList(m_InfluencedRules);
    }

    /**
     * Returns whether the relationship has an influencing rule or script.
     * @return true if the relationship has an influencing rule or script, false otherwise.
     */
    public boolean hasInfluencingRule()
    {
        return m_ProvingRule != null || m_ProvingScript != null;
    }

    // ========================================
    // Decision reporting
    // ========================================

    /**
     * Returns the decision report for this relationship on the given instance, using the relevant options.
     * @return the root node of the decision report
     */
    public DecisionReportNode getDecisionReport(EntityInstance instance)
    {
        return getDecisionReport(instance, DecisionReportOptions.RELEVANT);
    }

    /**
     * Returns the decision report for this relationship on the given instance, using the given options.
     * @throws IllegalArgumentException if the options are null or specify a temporal start or end date
     */
    public DecisionReportNode getDecisionReport(EntityInstance instance, DecisionReportOptions options)
    {
        if (options == null)
            throw new IllegalArgumentException("decision report options cannot be null");
        // Compared by reference against the EARLIEST and LATEST constants, so only options left at
        // those exact defaults pass; relationships have no temporal report.
        if (options.getStartDate() != YearMonthDay.EARLIEST || options.getEndDate() != YearMonthDay.LATEST)
            throw new IllegalArgumentException("Decision report on relationship cannot specify temporal start or end date");
        options.validate();
        RulebasePerformance performance = instance.getSession().getPerformance();
        // The timer is created only when performance is tracked, and the step call below is
        // guarded by the same test, so it never sees a null timer.
        ExecutionTimer timer = (performance != null) ? new ExecutionTimer() : null;

        DecisionReporter thisDR = new DecisionReporter(options);

        backwardChain(instance, thisDR, Relevance.ALWAYS);

        if (performance != null)
            performance.addDecisionReportTime(this, timer.step());

        return thisDR.getRootNode();
    }

    /**
     * Populates the given report with the relevance data for this relationship.
     * @param instance the source entity instance
     * @param report the report to be populated with data
     */
    public void generateRelevanceData(EntityInstance instance, RelevanceReport report)
    {
        RelevanceReporter reporter = new RelevanceReporter(report);

        backwardChain(instance, reporter, Relevance.ALWAYS);
    }

    public void backwardChain(EntityInstance instance, BackwardChainReporter reporter, Relevance relevance)
    {
        // Start and end bracket the whole chain, so every reporter sees the same start, nested
        // calls and end, in that order.
        reporter.startBackwardChain(instance);
                
        // A top-level request is neither silent nor invisible and carries no rule tags.
        backwardChainInternal(instance, reporter, false, false, relevance, null);

        reporter.endBackwardChain();
    }

    /**
     * Continue the backward chain operation for the entity instance, using the given reporter.
     * @param instance the source entity instance being evaluated
     * @param reporter the reporter receiving the backward chaining results
     * @param silent whether the relationship is silent in the report
     * @param invisible whether the relationship is invisible in the report
     * @param relevance the relevance for this entity instance
     * @param ruleTags the rule tags passed to the reporter when the relationship is marked
     */
    public void backwardChainInternal(EntityInstance instance, BackwardChainReporter reporter, boolean silent, boolean invisible, Relevance relevance, RuleTagCollection ruleTags)
    {
        if (instance.getEntity() != m_Source)
            throw new IllegalArgumentException("Entity instance does not match source entity");

        // The non-primary direction of a containment is only marked, never chained into rules or
        // scripts, even if a proving rule is set.
        if (m_isContainment && !m_isPrimaryDirection)
            reporter.markRelationshipInstance(instance, this, invisible, relevance, ruleTags);
        else if (m_ProvingRule != null)
        {
            if (reporter.enterRelationshipInstance(instance, this, silent, invisible, relevance, m_ProvingRule.getRuleTags()))
            {
                m_ProvingRule.backwardChainRelationship(instance, this, reporter, relevance);
                reporter.leaveRelationshipInstance(instance, this, silent, invisible);
            }
        }
        else if (m_ProvingScript != null)
        {
            if (reporter.enterRelationshipInstance(instance, this, silent, invisible, relevance, null))
            {
                m_ProvingScript.backwardChainScript(null, instance, reporter, relevance);
                reporter.leaveRelationshipInstance(instance, this, silent, invisible);
            }
        }
        else if (isUserSet(instance) || isPrimaryDirection())
            reporter.markRelationshipInstance(instance, this, invisible, relevance, ruleTags);
    }

    public void backwardChainItems(EntityInstance instance, BackwardChainReporter reporter, boolean silent, boolean invisible, Relevance overallRelevance, EntityInstance items[], Relevance itemRelevance[], RuleTagCollection ruleTags)
    {
        // Mirrors backwardChainInternal for reverse containment, and skips all work when the
        // overall relevance is empty.
        if (m_isContainment && !m_isPrimaryDirection)
            return;
        if (!overallRelevance.hasRelevance())
            return;

        if (m_ProvingRule != null)
        {
            // A RelationshipRule is reported twice: first the whole relationship, chained through
            // the target's containment, then each item with its own relevance. The item loop runs
            // even if the relationship-level enter returns false.
            if (m_ProvingRule instanceof RelationshipRule)
            {
                if (reporter.enterRelationshipInstance(instance, this, silent, invisible, overallRelevance, m_ProvingRule.getRuleTags()))
                {
                    m_Target.backwardChainContainment(instance.getSession(), reporter, overallRelevance);
                    reporter.leaveRelationshipInstance(instance, this, silent, invisible);
                }
                RelationshipRule rule = (RelationshipRule)m_ProvingRule;
                for (int pos = 0; pos < items.length; pos++)
                {
                    // A null relevance array means every item is always relevant. Otherwise it
                    // must have at least as many entries as items.
                    Relevance relevance = itemRelevance == null ? Relevance.ALWAYS : itemRelevance[pos];
                    // The leave call is made only when the matching enter returned true, which
                    // keeps the reporter's enter and leave calls paired.
                    if (relevance.hasRelevance() && reporter.enterRelationshipInstanceItem(instance, items[pos], this, silent, invisible, relevance))
                    {
                        rule.backwardChainRelationshipItem(instance, items[pos], this, reporter, relevance);
                        reporter.leaveRelationshipInstanceItem(instance, items[pos], this, silent, invisible);
                    }
                }
            }
            else if (reporter.enterRelationshipInstance(instance, this, silent, invisible, overallRelevance, m_ProvingRule.getRuleTags()))
            {
                m_ProvingRule.backwardChainRelationship(instance, this, reporter, overallRelevance);
                reporter.leaveRelationshipInstance(instance, this, silent, invisible);
            }
        }
        else if (isUserSet(instance) || isPrimaryDirection())
            reporter.markRelationshipInstance(instance, this, invisible, overallRelevance, ruleTags);
    }

    /**
     * Adds a rule that uses this Relationship as input.
     */
    void addReferencedRule(AbstractRule rule)
    {
        // Created lazily with room for a few rules. Null means no rule uses this relationship, and
        // both readers treat it as empty.
        if (m_InfluencedRules == null)
            m_InfluencedRules = new ArrayList<AbstractRule>(5);
        m_InfluencedRules.add(rule);
    }

    /**
     * Adds a rule whose instances are all dirtied when this relationship changes.
     */
    void addDirtyAllRule(AbstractRule rule)
    {
        // Held in a set, so adding the same rule twice has no effect, whereas scripts are held in
        // a list and keep duplicates.
        m_DirtyAllRules.add(rule);
    }

    void addDirtyRuleScript(RuleScript rule)
    {
        m_DirtyRuleScripts.add(rule);
    }

    /**
     * Adds a rule to be dirtied through the given chain of relationships.
     */
    void addDirtyRule(AbstractRule rule, List<Relationship> relationshipChain)
    {
        m_DirtyTree.addDirtyRule(rule, relationshipChain);
    }

    /**
     * Mark as dirty the rules and rule scripts affected by a change of this relationship
     * on the given entity instances.
     */
    void dirtyAffectedRules(Set<EntityInstance> instances)
    {
        // Returns early because the session is taken from the first instance; an empty set has
        // none to take. All instances are assumed to share that session.
        if (instances.size() == 0)
            return;
        Session session = instances.iterator().next().getSession();

        for (AbstractRule rule : m_DirtyAllRules)
        {
            // During the first think step, rules whose linear index is past the session's current
            // think step index are not dirtied here.
            if (session.isFirstThinkStep() && rule.getLinearIndex() > session.getThinkStepLinearIndex())
                continue;
            rule.dirtyAllInstances(session);
        }

        for (RuleScript ruleScript : m_DirtyRuleScripts)
            session.markRuleScriptDirty(ruleScript);
        
        m_DirtyTree.dirtyAffectedRules(instances);
    }

    /**
     * Returns whether this relationship is inferred, meaning that there is an
     * associated proving rule.
     * @return whether this relationship is inferred
     */
    public boolean isInferred()
    {
        return m_ProvingRule != null;
    }

    /**
     * Returns whether this relationship is the primary direction.
     */
    public boolean isPrimaryDirection()
    {
        return m_isPrimaryDirection;
    }

    /**
     * Returns whether this relationship is marked as a containment relationship.
     */
    public boolean isContainmentRelationship()
    {
        return m_isContainment;
    }

    public boolean isUncertain(final EntityInstance instance)
    {
        instance.getSession();
        if (instance.getEntity() != m_Source)
            throw new IllegalArgumentException("Entity instance does not match expected entity");
        EntityInstanceCollection relValue = instance.getRelationshipValue(this);
        // Uncertainty is identified by reference to the shared Uncertain instance, not by
        // equality.
        return relValue != null && relValue.isComplete() == Uncertain.INSTANCE;
    }

    int getSlot()
    {
        return m_SlotInRulebase;
    }

    int getSlotInEntity()
    {
        return m_SlotInEntity;
    }

    // ========================================
    // Miscellaneous
    // ========================================

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        // Non-primary directions are tagged " rev" and containments " containment" inside the
        // type's parentheses.
        return "Relationship { '" + m_Name + "' (" + m_Type.getName() + (m_isPrimaryDirection ? "" : " rev") +
               (m_isContainment ? " containment" : "") +  "); target='" + m_Target.getDescription() + "'; " +
               "source='" + m_Source.getDescription() + "'; text='" + m_Text + "' }";
    }

    // ========================================
    // Relationship updating
    // ========================================

    public void setInstance(final EntityInstance source, final List<EntityInstance> targets)
    {
        // A non-null list is stored as a complete value, and a null list makes the relationship
        // unknown, the same as setUnknown.
        setAsUser(source, targets, targets == null ? null : Boolean.TRUE);
    }

    public void setInstance(final EntityInstance source, final EntityInstance target)
        throws IllegalArgumentException
    {
        List<EntityInstance> targets;

        if (target == null)
            targets = null;
        else
        {
            if (target.getEntity() != m_Target)
                throw new IllegalArgumentException("target entity instance is not the correct type for this relationship");
            // Wraps the single target in a fixed-size list of one element.
            targets = Arrays.asList(target);
        }
        
        setAsUser(source, targets, targets == null ? null : Boolean.TRUE);
    }

    public void setUnknown(final EntityInstance source)
    {
        setAsUser(source, null, null);
    }

    private void setAsUser(final EntityInstance source, final List<EntityInstance> targets, Object isComplete)
    {
        EntityInstanceSet xtoz;

        Session session = source.getSession();
        // All checks run before any state is touched, so a rejected call leaves the value and the
        // transaction record unchanged.
        if (session.isThinking())
            throw new IllegalStateException("Relationship cannot be set during a think cycle");

        // An inferred relationship is normally closed to users; the only exception is the source
        // entity's identifying relationship.
        if (isInferred() && m_Source.getIdentifyingRelationship() != this)
            throw new IllegalStateException("An inferred relationship cannot be set by a user");
        if (m_isContainment)
            throw new IllegalStateException("A containment relationship cannot be set by a user");
        if (source.isHypothetical())
            throw new IllegalArgumentException("Cannot set relationships for a hypothetical entity instances");
        if (source.getEntity() != m_Source)
            throw new IllegalArgumentException("Entity instance does not match expected entity");
        if (source.isDeleted())
            throw new IllegalArgumentException("can not set relationship on delete entity instance");

        if (targets != null)
        {
            // A single-target type accepts an empty or one-element list. An empty list is a known
            // relationship with no target.
            if (isSingleTarget() && targets.size() > 1)
                throw new IllegalArgumentException("Unable to set " + getRelationshipType().getName() + " relationship " + getName() + " to have multiple targets");
            for (EntityInstance target : targets)
            {
                if (target.getEntity() != m_Target)
                    throw new IllegalArgumentException("target entity instance is not the correct type for this relationship");
                if (target.isHypothetical())
                    throw new IllegalArgumentException("hypothetical entity instances cannot participate in a relationship");
                if (target.isDeleted())
                    throw new IllegalArgumentException("Relationship can not target deleted entity instance");
            }
        }

        // The old value must be captured before setRelationship replaces it, so that the recorded
        // operation holds the value the transaction can go back to.
        if (session.hasActiveTransaction())
        {
            EntityInstanceCollection oldInstance = source.getRelationshipValue(this);
            session.recordOperation(new SetRelationshipOperation(this, source, oldInstance));
        }

        // A null value means the relationship is unknown for this source. A set with no target
        // array carries only completeness, and an explicit target list is turned into a
        // per-identifier table.
        if (targets == null && isComplete == null)
            xtoz = null;
        else if (targets == null)
            xtoz = new EntityInstanceSet(session, getTargetEntity(), null, isComplete);
        else
        {
            // One byte per possible target identifier, so the array needs the maximum identifier
            // plus one entries and each target is indexed by its own identifier. For example, a
            // maximum identifier of 4 gives 5 slots, and targets with identifiers 1 and 3 set
            // slots 1 and 3; slots for instances that are not listed stay at zero.
            byte targetVals[] = new byte[session.getMaximumEntityInstanceId(getTargetEntity()) + 1];
            for (EntityInstance target : targets)
                targetVals[target.getIdentifier()] = EntityInstanceSet.isTargetToEnum(Boolean.TRUE);
            
            xtoz = new EntityInstanceSet(session, getTargetEntity(), targetVals, isComplete);
        }
        source.setRelationship(this, xtoz);

        // Any user change leaves inferred values stale, so the session must think again before
        // results are read.
        session.requireThink();
    }

    public EntityInstance getSource(final EntityInstance target)
        throws IllegalArgumentException
    {
        // Delegates to the reverse direction, so the symmetric relationship must already be set
        // and must itself be single-target.
        return m_SymmetricRelationship.getTarget(target);
    }

    public EntityInstance getTarget(final EntityInstance source)
        throws IllegalArgumentException
    {
        EntityInstance result;

        if (!isSingleTarget())
            throw new IllegalArgumentException("Relationship type is not a single-target type: " + m_Name);
        if (source.getEntity() != m_Source)
            throw new IllegalArgumentException("Entity instance does not match expected entity");

        source.getSession();
        
        // Only the first true target is returned. The result is null both when the value is
        // unknown and when it is known to have no target.
        Iterator<EntityInstance> iterator = iterateTrueTargets(source).iterator();
        if (!iterator.hasNext())
            result = null;
        else
        {
            EntityInstance targetInst = iterator.next();
            result = targetInst;
        }
        return result;
    }

    public List<EntityInstance> getAllSources(final EntityInstance target)
    {
        if (target.getEntity() != m_Target)
            throw new IllegalArgumentException("Entity instance does not match expected entity");

        return m_SymmetricRelationship.getKnownTargets(target);
    }

    /**
     * Returns the known targets as an unmodifiable list, or null if the relationship
     * is not known for the source.
     */
    public List<EntityInstance> getAllTargets(final EntityInstance source)
    {
        // Unlike getKnownTargets, this distinguishes "not known" (null) from a known and possibly
        // empty list.
        if (isKnown(source))
            return getKnownTargets(source);
        return null;
    }

    /**
     * Returns the known targets as an unmodifiable List. Will not return null.
     */
    public List<EntityInstance> getKnownTargets(final EntityInstance source)
    {
        if (source.getEntity() != m_Source)
            throw new IllegalArgumentException("Entity instance does not match expected entity");

        // Returns whatever true targets are present, even when the value is incomplete.
        List<EntityInstance> results = new ArrayList<EntityInstance>();
        for (EntityInstance targetInst : iterateTrueTargets(source))
            results.add(targetInst);

        return Collections.unmodifiableList(results);
    }

    /** 
     * Returns the instances known not to be targets as an unmodifiable List. Will not return null.
     */
    public List<EntityInstance> getKnownNotTargets(EntityInstance source)
    {
        if (source.getEntity() != m_Source)
            throw new IllegalArgumentException("Entity instance does not match expected entity");

        List<EntityInstance> results = new ArrayList<EntityInstance>();
        EntityInstanceCollection relValue = source.getRelationshipValue(this);
        if (relValue instanceof EntityInstanceSet)
        {
            // Includes inferred non-targets; only entries whose isTarget is the Boolean.FALSE
            // instance itself are collected.
            for (RelationshipTarget target : ((EntityInstanceSet)relValue).possibleTargets(true))
                if (target.isTarget == Boolean.FALSE)
                    results.add(target.instance);
        }

        return Collections.unmodifiableList(results);
    }

    public boolean isKnown(EntityInstance source)
    {
        if (source.getEntity() != m_Source)
            throw new IllegalArgumentException("Entity instance does not match expected entity");
        EntityInstanceCollection relValue = source.getRelationshipValue(this);
        // Known only when completeness is exactly TRUE; an uncertain or false completeness counts
        // as not known.
        return relValue != null && Boolean.TRUE.equals(relValue.isComplete());
    }

    public boolean isUserSet(EntityInstance instance)
    {
        if (instance.getEntity() != m_Source)
            throw new IllegalArgumentException("Entity instance does not match expected entity");
        // Inferred relationships and the non-primary direction are never treated as user set.
        if (isInferred())
            return false;
        if (!m_isPrimaryDirection)
            return false;
        EntityInstanceCollection relValue = instance.getRelationshipValue(this);
        // For a containment, a single true target is enough to count as user set, even if the
        // value is not complete.
        if (m_isContainment && relValue != null && relValue.trueTargets().iterator().hasNext())
            return true;
        return relValue != null && relValue.isComplete() == Boolean.TRUE;
    }

    public boolean isInferred(final EntityInstance source)
    {
        if (!isInferred())
            return false;
        return isKnown(source);
    }

    public boolean isEmpty(final EntityInstance source)
    {
        if (source.getEntity() != m_Source)
            throw new IllegalArgumentException("Entity instance does not match expected entity");
        source.getRelationshipValue(this);
        // True only for a known value with no true targets; an unknown value is never empty.
        return isKnown(source) && !iterateTrueTargets(source).iterator().hasNext();
    }

    // ========================================
    // Decision report helper methods
    // ========================================

    /**
     * Returns the rule that proves this relationship, or null if there is none.
     */
    public AbstractRule getProvingRule()
    {
        return m_ProvingRule;
    }

    void setProvingRule(AbstractRule rule)
    {
        m_ProvingRule = rule;
    }

    DecisionReportCondition getSilentCondition()
    {
        return m_SilentExpression;
    }

    boolean isSilentByDefault(EntityInstance instance)
    {
        if (m_SilentExpression == null)
            return false;
        return m_SilentExpression.evaluate(instance, this);
    }

    void setSilentCondition(DecisionReportCondition condition)
    {
        m_SilentExpression = condition;
    }

    DecisionReportCondition getInvisibleCondition()
    {
        return m_InvisibleExpression;
    }

    boolean isInvisibleByDefault(EntityInstance instance)
    {
        if (m_InvisibleExpression == null)
            return false;
        return m_InvisibleExpression.evaluate(instance, this);
    }

    void setInvisibleCondition(DecisionReportCondition condition)
    {
        m_InvisibleExpression = condition;
    }

    Object isTarget(EntityInstance source, EntityInstance target)
    {
        // Returns null when the relationship has no value for the source. Otherwise it returns the
        // collection's own answer for this target.
        if (source.getEntity() != m_Source || target.getEntity() != m_Target)
            throw new IllegalArgumentException("Incorrect source or target entity types for isTarget()");

        EntityInstanceCollection relInstance = source.getRelationshipValue(this);
        return relInstance == null ? null : relInstance.isTarget(target);
    }

    protected List<RelationshipTarget> getPossibleTargets(EntityInstance source, boolean includeInferredNotTargets)
    {
        EntityInstanceCollection relInst = source.getRelationshipValue(this);
        return Internals.getPossibleTargets(relInst, source.getSession(), getTargetEntity(), includeInferredNotTargets);
    }

    protected Iterable<EntityInstance> iterateTrueTargets(EntityInstance source)
    {
        EntityInstanceCollection relInst = source.getRelationshipValue(this);
        if (relInst == null)
            return Collections.<EntityInstance>emptyList();
        return relInst.trueTargets();
    }

    /**
     * Returns the RuleScript that proves this relationship, or null if this relationship
     * does not have a RuleScript associated with it.
     */
    public RuleScript getProvingScript()
    {
        return m_ProvingScript;
    }

    public void setProvingScript(RuleScript script)
    {
        this.m_ProvingScript = script;
    }

}
