package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.ExpressionVisitor;
import com.oracle.determinations.engine.eval.Relevance;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/** This class is the abstract base class for all types of rules in the Determinations Engine.
 *
 */

public abstract class AbstractRule {

    /**
     * The parent entity in which this rule is contained.
     */
    protected final Entity m_Entity;

    /**
     * The ID assigned to this rule to be used in dependency tracking.
     */
    private int m_ID;

    /**
     * The linear index assigned to this rule.
     */
    private int m_LinearIndex;

    /**
     * The rule tags associated with this rule.
     */
    private RuleTagCollection m_RuleTags;

    /**
     * Internal. Creates a new rule in the context of the specified entity. To be called by subclasses.
     *
     * @param entity the entity context
     */
    protected AbstractRule(Entity entity) {
        m_Entity = entity;
        // -1 means no ID has been assigned yet. setID supplies the ID used by the dirty checks in
        // think.
        m_ID = -1;
    }

    /**
     * Internal.
     * Computes a list of all objects proved by this rule. An object may be an attribute or an entity, or a containing
     * relationship for an entity, or an entitlement for a class-level test.
     *
     * @return The list of objects proved by this rule.
     */
    public abstract List<Object> getProvedObjects();

    /**
     * Computes a set of all objects used by this rule. An object is a premise, a concluded condition, or a fact for a
     * relationship/multiplicity
     *
     * @return The set of objects used by this rule.
     */
    public Set<Object> getDependentObjects() {
        // Dependencies are gathered by walking this rule's expressions. The returned set is
        // read-only.
        RuleDependencyFinder finder = new RuleDependencyFinder();
        visitExpressions(finder, null);
        return Collections.<Object>unmodifiableSet(finder.getUsedObjects());
    }

    /**
     * Internal.
     * Returns the parent entity in which this rule is contained.
     *
     * @return The parent entity for this rule.
     */
    protected Entity getEntity() {
        return m_Entity;
    }

    /**
     * Internal
     */
    int getID() {
        return m_ID;
    }

    /**
     * Internal
     */
    void setID(int ID) {
        m_ID = ID;
    }

    /**
     * Internal. Test whether this rule was generated from a heuristic.
     */
    public boolean isHeuristicRule() {
        return false;
    }

    /**
     * Internal. Perform any logic associated with this rule in the specified session.
     *
     * @param session the session
     * @param instances the instances to process if they are dirty for this rule
     */

    public void think(Session session, List<EntityInstance> instances) {
        int i;

        int icount = instances.size();
        int ruleId = this.getID();

        // icount is read once, so instances appended to the list during the loop are not visited
        // in this pass.
        for (i = 0; i < icount; i++) {
            EntityInstance instance = instances.get(i);
            if (instance.isDirty(ruleId)) {
                // The flag is cleared before think runs, so if thinking marks the instance dirty
                // again, the new mark survives for a later pass.
                instance.clearDirty(ruleId);
                think(instance);
            }
        }
    }

    /**
     * This is called only for instances that were dirty for this rule.
     */
    protected abstract void think(EntityInstance instance);

    /**
     * Internal.
     * Perform backward-chaining of the rule to resolve values.
     *
     * @param instance      the instance from which values must be determined
     * @param reporter      listener object to be notified for audit reporting
     * @param ruleRelevance the relevance of the rule
     */
    public abstract void backwardChain(EntityInstance instance, BackwardChainReporter reporter, Relevance ruleRelevance);

    /**
     * Internal.
     * Perform backward-chaining of the rule to resolve relationships.
     *
     * @param instance      the instance from which values must be determined
     * @param relationship  the relationship to resolve
     * @param reporter      listener object to be notified for audit reporting
     * @param ruleRelevance the relevance of the rule
     */
    public void backwardChainRelationship(EntityInstance instance, Relationship relationship,
            BackwardChainReporter reporter, Relevance ruleRelevance) {
        // This is the default for rules that prove no relationship. Rules that do prove one must
        // override it.
        throw new IllegalStateException("This rule does not prove any relationship");
    }

    /**
     * Internal.
     *
     * @param visitor the visitor to be notified
     * @param userArg user-defined argument to be passed onto the visitor
     */
    public abstract void visitExpressions(ExpressionVisitor visitor, Object userArg);

    /**
     * Internal.
     * Causing all instances of the concluded entity to be recalculated.
     *
     * @param session the session
     */
    protected void dirtyAllInstances(Session session) {
        // Mark everything as dirty
        List<EntityInstance> instances = session.getEntityInstances(getEntity());
        for (int i = 0; i < instances.size(); i++) {
            EntityInstance ruleEi = instances.get(i);

            // This uses the rule's own entity. For an associative rule, that is the parent of the
            // proved entity, not the proved entity itself.
            ruleEi.markDirtyImmediate(this);
        }
    }

    /**
     * Returns the collection of rule tags associated with this rule.
     *
     * @return the rule tags
     */
    public RuleTagCollection getRuleTags() {
        // This is null until setRuleTags is called.
        return m_RuleTags;
    }

    /**
     * Sets the collection of rule tags associated with this rule.
     *
     * @param ruleTags the rule tags
     */
    public void setRuleTags(RuleTagCollection ruleTags) {
        m_RuleTags = ruleTags;
    }

    /**
     * Returns the linear index associated with this rule.
     *
     * @return the linear index
     */
    public int getLinearIndex() {
        // This defaults to 0 until set, unlike the ID, which starts at -1.
        return m_LinearIndex;
    }

    /**
     * Sets the linear index associated with this rule.
     *
     * @param linearIndex the linear index
     */
    public void setLinearIndex(int linearIndex) {
        m_LinearIndex = linearIndex;
    }

}
