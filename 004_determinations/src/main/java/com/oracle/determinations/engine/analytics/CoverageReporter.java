package com.oracle.determinations.engine.analytics;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.RuleTagCollection;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.eval.BackwardChainFlags;
import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.ExpressionMarker;
import com.oracle.determinations.engine.eval.Relevance;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * A BackwardChainReporter that collects the relevant expressions, attributes and relationships for the purposes of
 * collecting coverage statistics.
 * </p>
 *
 */
final class CoverageReporter implements BackwardChainReporter {

    /**
     * Each map creates its inner set on first use, so a key is present only after something was
     * recorded for it.
     */
    private final Map<ExpressionMarker, Set<Object>> m_RelevantExpressionValues = new HashMap<ExpressionMarker, Set<Object>>();
    private final Map<Attribute, Set<EntityInstance>> m_RelevantAttributes = new HashMap<Attribute, Set<EntityInstance>>();

    private final Map<Relationship, Set<EntityInstance>> m_RelevantRelationships = new HashMap<Relationship, Set<EntityInstance>>();
    /**
     * A two-level map: relationship, then source instance, then the targets visited from that
     * source.
     */
    private final Map<Relationship, Map<EntityInstance, Set<EntityInstance>>> m_VisitedRelationshipTargets = new HashMap<Relationship, Map<EntityInstance, Set<EntityInstance>>>();

    /**
     * <p>
     * Returns the set of unique expression markers which were relevant during the evaluation.
     * </p>
     *
     * @return The set of unique expression markers which were relevant during the evaluation.
     */
    public Collection<ExpressionMarker> getRelevantExpressions() {
        // A live key view, not a copy. It reflects markers recorded after the call.
        return m_RelevantExpressionValues.keySet();
    }

    /**
     * <p>
     * Returns the set of unique expression marker values which were relevant during the evaluation.
     * </p>
     *
     * @param expr The expression marker for which to return the values.
     *
     * @return The set of unique expression marker values which were relevant during the evaluation (or NULL if the
     *         marker was not evaluated during this session).
     */
    public Set<Object> getRelevantValues(ExpressionMarker expr) {
        // Returns the stored set itself, so callers see later additions. The result is null for a
        // marker never entered.
        return m_RelevantExpressionValues.get(expr);
    }

    /**
     * <p>
     * Returns a collection of all attributes entered during the evaluation.
     * </p>
     *
     * @return The collection of all attributes entered during the evaluation.
     */
    public Collection<Attribute> getRelevantAttributes() {
        return m_RelevantAttributes.keySet();
    }

    /**
     * <p>
     * Returns a collection of all entity instances for which the specified attribute was entered during the
     * evaluation.
     * </p>
     *
     * @param attribute The attribute for which to return the values.
     *
     * @return The collection of all entity instances for which the specified attribute was entered during the
     *         evaluation (or NULL if the attribute was not entered during this session).
     */
    public Set<EntityInstance> getRelevantValues(Attribute attribute) {
        // Same contract as the marker overload: the live set, or null for an attribute never
        // entered.
        return m_RelevantAttributes.get(attribute);
    }

    /**
     * <p>
     * Evaluates the entered expression and records its value as relevant.
     * </p>
     *
     * @param expr        The expression being entered.
     * @param instance    The targeted entity instance for evaluation.
     * @param evalContext An EvaluationContext for the evaluation.
     * @param relevance   The relevance computed for this node (can be NULL if none computed).
     */
    @Override
    public void enterExpression(ExpressionMarker expr, EntityInstance instance, EvaluationContext evalContext, Relevance relevance) {
        // The value is recomputed here by evaluating the marker against the instance; relevance is
        // not used.
        Object value = expr.evaluate(evalContext, instance);
        notifyIsRelevant(expr, instance, value);
    }

    @Override
    public void leaveExpression() {
    }

    // Records the value (each value of a temporal value); non-conditions only record whether a value was known
    private void notifyIsRelevant(ExpressionMarker expr, EntityInstance instance, Object value) {
        // A temporal value is split into its individual values, each recorded as if reported
        // alone.
        if (value instanceof TemporalValue) {
            TemporalValue tv = (TemporalValue) value;
            // Each value is recorded into the same marker's set, so all periods merge into one set
            // of values.
            for (int i = 0; i < tv.size(); i++)
                notifyIsRelevant(expr, instance, tv.getValue(i));
        } else {
            Set<Object> valueSet = m_RelevantExpressionValues.get(expr);
            if (valueSet == null) {
                valueSet = new HashSet<Object>();
                m_RelevantExpressionValues.put(expr, valueSet);
            }
            // Conditions keep each distinct value seen. Other expressions keep only whether a
            // value was known, so their set holds at most TRUE and null. For example, a
            // non-condition temporal value holding 5, null and 7 records {TRUE, null}.
            boolean isCondition = expr.isCondition();
            if (isCondition) {
                valueSet.add(value);
            } else {
                if (value == null) {
                    valueSet.add(null);
                } else {
                    valueSet.add(Boolean.TRUE);
                }
            }
        }
    }

    /**
     * <p>
     * Returns the flags which indicate which notifications this backchain reporter wants to receive.
     * </p>
     *
     * @return The flags which indicate which notifications this backchain reporter wants to receive.
     */
    @Override
    public BackwardChainFlags getFlags() {
        // Only relevance notifications are requested. The empty callbacks below complete the
        // interface and keep no state.
        return BackwardChainFlags.RELEVANT;
    }

    @Override
    public void startBackwardChain(EntityInstance instance) {
    }

    @Override
    public void endBackwardChain() {
    }

    @Override
    public void markRelationshipInstance(EntityInstance sourceInstance, Relationship relationship, boolean invisible, Relevance relevance, RuleTagCollection ruleTags) {
    }

    /**
     * <p>
     * Records the source instance as relevant for the specified relationship.
     * </p>
     *
     * @param sourceInstance The source instance on which the relationship was evaluated.
     * @param relationship   The relationship that was evaluated
     * @param silent         The value of the silent flag
     * @param invisible      The value of the invisible flag
     * @param relevance      The relevance computed for this relationship instance (can be null).
     * @param ruleTags       The set of rules / paths that go through the node (can be null).
     *
     * @return TRUE if the source instance was not yet recorded for this relationship, FALSE otherwise.
     */
    @Override
    public boolean enterRelationshipInstance(EntityInstance sourceInstance, Relationship relationship, boolean silent, boolean invisible, Relevance relevance, RuleTagCollection ruleTags) {
        // Returns true only the first time this source is recorded for the relationship; repeats
        // return false.
        Set<EntityInstance> instances = m_RelevantRelationships.get(relationship);
        if (instances == null) {
            instances = new HashSet<EntityInstance>();
            m_RelevantRelationships.put(relationship, instances);
        }
        return instances.add(sourceInstance);
    }

    /**
     * <p>
     * Records the target instance as visited from the source instance through the specified relationship.
     * </p>
     *
     * @param sourceInstance The source instance that the target was evaluated from
     * @param targetInstance The relationship instance item that was evaluated.
     * @param relationship   The relationship that was evaluated
     * @param silent         The value of the silent flag
     * @param invisible      The value of the invisible flag
     * @param relevance      The relevance computed for this relationship instance (can be null).
     *
     * @return TRUE if the target was not yet visited from this source, FALSE otherwise.
     */
    @Override
    public boolean enterRelationshipInstanceItem(EntityInstance sourceInstance, EntityInstance targetInstance, Relationship relationship, boolean silent, boolean invisible, Relevance relevance) {
        // Returns true only the first time a target is seen from this source through this
        // relationship. The same target reached from another source counts again.
        Map<EntityInstance, Set<EntityInstance>> sources = m_VisitedRelationshipTargets.get(relationship);
        if (sources == null) {
            sources = new HashMap<EntityInstance, Set<EntityInstance>>();
            m_VisitedRelationshipTargets.put(relationship, sources);
        }
        Set<EntityInstance> targets = sources.get(sourceInstance);
        if (targets == null) {
            targets = new HashSet<EntityInstance>();
            sources.put(sourceInstance, targets);
        }
        return targets.add(targetInstance);

    }

    /**
     * <p>
     * Records the entity instance as relevant for the specified attribute.
     * </p>
     *
     * @param instance  The entity instance that this attribute value will be evaluated for.
     * @param attr      The attribute being entered.
     * @param silent    The value of the silent flag
     * @param invisible The value of the invisible flag
     * @param relevance The relevance computed for this attribute instance (can be null).
     * @param ruleTags  The set of rules that go through the node (can be null).
     *
     * @return TRUE if the instance was not yet recorded for this attribute, FALSE otherwise.
     */
    @Override
    public boolean enterAttributeInstance(EntityInstance instance, Attribute attr, boolean silent, boolean invisible, Relevance relevance, RuleTagCollection ruleTags) {
        // Returns true only on the first report of this instance for the attribute; the set keeps
        // each instance once.
        Set<EntityInstance> instances = m_RelevantAttributes.get(attr);
        if (instances == null) {
            instances = new HashSet<EntityInstance>();
            m_RelevantAttributes.put(attr, instances);
        }
        return instances.add(instance);
    }

    @Override
    public void leaveRelationshipInstance(EntityInstance sourceInstance, Relationship relationship, boolean silent, boolean invisible) {
    }

    @Override
    public void leaveRelationshipInstanceItem(EntityInstance sourceInstance, EntityInstance targetInstance, Relationship relationship, boolean silent, boolean invisible) {
    }

    @Override
    public void markAttributeInstance(EntityInstance instance, Attribute attr, boolean invisible, Relevance relevance, RuleTagCollection ruleTags) {
    }

    @Override
    public void leaveAttributeInstance(EntityInstance instance, Attribute attr, boolean silent, boolean invisible) {

    }

    @Override
    public void markExpressionFailure(EntityInstance instance) {
    }

    @Override
    public void enterTaggedExpression(RuleTagCollection ruleTags) {
    }

    @Override
    public void leaveTaggedExpression() {
    }

    @Override
    public void mergRuleTags(RuleTagCollection ruleTags) {
    }

}
