package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainFlags;
import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.ExpressionVisitor;
import com.oracle.determinations.engine.eval.PremiseAndOr;
import com.oracle.determinations.engine.eval.RelationshipTarget;
import com.oracle.determinations.engine.eval.Relevance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>The rule that infers relationships to entity instances that
 * must exist, such as the entity instances in a foreign key relationship</p>
 */
final class EntityInstanceRule extends AbstractRule
{
    private final Relationship m_Relationship;
    private final List<EntityInstanceRuleOption> m_Options = new ArrayList<>();
    private String m_ScopeId = null;


    /**
     * <p>Creates the rule</p>
     *
     * @param relationship the entity instance relationship
     */
    public EntityInstanceRule(Relationship relationship)
    {
        super(relationship.getSourceEntity());
        m_Relationship = relationship;
        if (m_Relationship.isContainmentRelationship() && !m_Relationship.isPrimaryDirection())
        {
            throw new IllegalArgumentException("Can only infer the containment relationships in the primary direction (ie. parent to child)");
        }
        if (m_Relationship.getTargetEntity().getIdentifyingAttribute() == null)
        {
            throw new IllegalArgumentException("An inferred entity must have an identifying attribute");
        }

        Entity inferrableEntity = m_Relationship.getTargetEntity();
        Entity containingEntity = m_Relationship.getSourceEntity();
        // Walks up from the source entity until it reaches the parent of the inferred entity.
        // Inferred instances can only be created under an ancestor of the source, so reaching the
        // root (null) first rejects the relationship. If the source is already that parent, the
        // loop does not run.
        while (containingEntity != inferrableEntity.getParentEntity())
        {
            containingEntity = containingEntity.getParentEntity();
            if (containingEntity == null)
            {
                throw new IllegalArgumentException("Entity cannot be inferred from this context");
            }
        }
    }


    /**
     * <p>Returns the relationship concluded by this rule</p>
     *
     * @return the relationship
     */
    public Relationship getConcludingRelationship()
    {
        return m_Relationship;
    }


    @Override
    public List<Object> getProvedObjects()
    {
        List<Object> provedObjects = new ArrayList<>();
        provedObjects.add(m_Relationship);
        Entity inferredEntity = m_Relationship.getTargetEntity();
        provedObjects.add(inferredEntity.getIdentifyingAttribute());
        provedObjects.add(m_Relationship.getTargetEntity());
        return Collections.unmodifiableList(provedObjects);
    }


    /**
     * <p>Sets the scope for options appearing in the rule</p>
     *
     * @param scopeId the ID of the option in the scope or <code>null</code> if the rule is global
     */
    public void setScopeId(String scopeId)
    {
        m_ScopeId = scopeId;
    }


    @Override
    public int think(Session session, List<EntityInstance> instances)
    {
        // The base pass runs the per-instance think. Collection state and dirty processing then
        // run once per batch, not once per instance.
        int thinkCount = super.think(session, instances);
        if (m_Relationship.isContainmentRelationship())
        {
            session.updateEntityCollected(m_Relationship.getTargetEntity());
        }
        session.processDirtyEntitiesAndRelationships();
        return thinkCount;
    }


    @Override
    protected void think(EntityInstance instance)
    {
        EntityInstance containingInstance = instance;
        // Climbs to the ancestor that holds the inferred instances. The constructor check
        // guarantees this ancestor exists on the chain.
        while (containingInstance.getEntity() != m_Relationship.getTargetEntity().getParentEntity())
        {
            containingInstance = containingInstance.getContainingEntityInstance();
        }

        Session session = containingInstance.getSession();
        Entity inferredEntity = m_Relationship.getTargetEntity();
        Attribute definingAttr = m_Relationship.getTargetEntity().getIdentifyingAttribute();

        // Evaluates the derivation rule options in order
        EvaluationContext ctx = new EvaluationContext(null, m_ScopeId, instance);
        // Keeps the first-seen order of identities, since the map does not.
        List<Object> orderedValues = new ArrayList<>();
        Map<Object, Object> referencedValues = new HashMap<>();
        for (EntityInstanceRuleOption option : m_Options)
        {
            // Evaluates the condition expression (a boolean type)
            Object condition = option.conditionExpression.evaluate(ctx, instance);
            Object identity = option.identityExpression.evaluate(ctx, instance);
            // Checked before the false test, so a temporal identity is rejected even when its
            // condition is false.
            if (condition instanceof TemporalValue || identity instanceof TemporalValue)
            {
                throw new IllegalArgumentException("Time-based reasoning is not supported with inferred entity instances");
            }

            if (Boolean.FALSE.equals(condition))
            {
                continue;
            }

            // Options with an equal identity merge into one OR'ed condition. Options (c1,"A"),
            // (c2,"B"), (c3,"A") give the order A, B, and A's condition becomes c1 OR c3.
            if (referencedValues.containsKey(identity))
            {
                // Existing rule doing an OR operation
                Object existingCondition = referencedValues.get(identity);
                condition = PremiseAndOr.or(existingCondition, condition);
            }
            else
            {
                // New value
                orderedValues.add(identity);
            }
            referencedValues.put(identity, condition);
        }

        // Ensures that all the required entity instances exist
        Set<EntityInstance> instances = new HashSet<>();
        List<EntityInstance> orderedInstances = new ArrayList<>();
        // TRUE means the list is exhaustive. Any uncertain condition or identity lowers it to
        // Uncertain. Any unknown one sets null, and null always wins over Uncertain.
        Object completeness = Boolean.TRUE;
        for (Object identity : orderedValues)
        {
            Object condition = referencedValues.get(identity);
            // Only a definitely true condition yields an instance. Unknown or uncertain conditions
            // only weaken completeness and create nothing.
            if (Boolean.TRUE.equals(condition))
            {
                if (identity == null)
                {
                    completeness = null;
                    continue;
                }
                else if (identity == Uncertain.INSTANCE)
                {
                    if (completeness != null) completeness = Uncertain.INSTANCE;
                    continue;
                }

                // Ensures that the target entity instance exists
                EntityInstance targetInstance = findExistingInstance(containingInstance, inferredEntity, identity);
                if (targetInstance == null)
                {
                    // Creates a new instance of the inferred entity
                    targetInstance = session.createEntityInstanceInternal(inferredEntity, containingInstance);
                    definingAttr.inferValue(targetInstance, identity);
                }
                // An instance reached by two identity keys is listed once, in first-seen order.
                if (instances.add(targetInstance))
                {
                    orderedInstances.add(targetInstance);
                }
            }
            else if (condition == null)
            {
                completeness = null;
            }
            else if (condition == Uncertain.INSTANCE)
            {
                if (completeness != null) completeness = Uncertain.INSTANCE;
            }
        }

        // Deletes any other instance that is not referenced in this context
        if (m_Relationship.isContainmentRelationship())
        {
            // Only containment targets are owned by this rule. Unreferenced ones are collected
            // first and then deleted, so deletion does not happen while iterating the true
            // targets.
            List<EntityInstance> targetsToRemove = new ArrayList<>();
            for (EntityInstance targetInst : m_Relationship.iterateTrueTargets(instance))
            {
                if (!instances.contains(targetInst))
                {
                    targetsToRemove.add(targetInst);
                }
            }
            for (EntityInstance aTargetsToRemove : targetsToRemove)
            {
                session.deleteEntityInstanceInternal(aTargetsToRemove);
            }
        }

        // Sets the value of the relationship
        if (completeness == null)
        {
            completeness = EntityInstanceList.OTHER_TARGETS_POSSIBLE;
        }
        EntityInstanceList relInst = new EntityInstanceList(orderedInstances, completeness);
        // An equivalent result leaves the stored relationship value untouched.
        if (!relInst.isEquivalent(instance.getRelationshipValue(m_Relationship)))
        {
            instance.setRelationship(m_Relationship, relInst);
        }

    }


    /**
     * <p>Finds the existing entity instance if it exists</p>
     *
     * @param parentInstance the parent entity instance
     * @param entity         the entity
     * @param identityValue  the identifying attribute value
     * @return the existing instance or <code>null</code> if it does not exist
     */
    private static EntityInstance findExistingInstance(EntityInstance parentInstance, Entity entity, Object identityValue)
    {
        for (EntityInstance childEntityInstance : parentInstance.getChildren(entity))
        {
            Object currentIdentifyingValue = entity.getIdentifyingAttribute().getValue(childEntityInstance);
            // Children whose stored identity is unknown or uncertain never match and are never
            // reused.
            if (currentIdentifyingValue != null && currentIdentifyingValue != Uncertain.INSTANCE &&
                    ExpressionUtils.compare(currentIdentifyingValue, identityValue) == 0)
            {
                return childEntityInstance;
            }
        }
        return null;
    }


    /**
     * <p>Adds an option to this rule</p>
     *
     * @param option the option
     */
    public void addOption(EntityInstanceRuleOption option)
    {
        Entity inferredEntity = m_Relationship.getTargetEntity();
        Attribute identityAttribute = inferredEntity.getIdentifyingAttribute();

        // Types are checked here so think can pass identity values straight to inferValue.
        if (!AttributeType.isCompatible(identityAttribute.getValueType(), option.identityExpression.getValueType()))
        {
            throw new IllegalArgumentException("Inferred entity instance identity is not compatible with the identifying attribute of the inferred entity");
        }
        // Value type 1 is boolean
        if (option.conditionExpression.getValueType() != AttributeType.BOOLEAN)
        {
            throw new IllegalArgumentException("Condition for inferred entity instance should be boolean");
        }
        m_Options.add(option);
    }


    @Override
    public void backwardChain(EntityInstance backwardChainInstance, BackwardChainReporter reporter, Relevance ruleRelevance)
    {
        if (backwardChainInstance.getEntity() != m_Relationship.getTargetEntity())
        {
            throw new IllegalArgumentException("cannot backward chain this value - this rule only infers the identifying attribute of an inferred entity instance");
        }
        else
        {
            // A specific entity instance is being proved
            Object backwardChainValue = m_Relationship.getTargetEntity().getIdentifyingAttribute().getValue(backwardChainInstance);
            Relationship revRelationship = m_Relationship.getSymmetricRelationship();

            int nCount = m_Options.size();
            List<RelationshipTarget> possibleSources = revRelationship.getPossibleTargets(backwardChainInstance, false);
            for (RelationshipTarget possibleSource : possibleSources)
            {
                EntityInstance evalInstance = possibleSource.instance;
                EvaluationContext ctx = new EvaluationContext(null, m_ScopeId, evalInstance);
                for (int i = 0; i < nCount; i++)
                {
                    EntityInstanceRuleOption option = m_Options.get(i);
                    if (reporter.getFlags() == BackwardChainFlags.ALL)
                    {
                        // anything could be true
                        option.conditionExpression.backwardChain(ctx, evalInstance, reporter, ruleRelevance);
                        option.identityExpression.backwardChain(ctx, evalInstance, reporter, ruleRelevance);
                    }
                    else
                    {
                        Object identity = option.identityExpression.evaluate(ctx, evalInstance);
                        Object condition = option.conditionExpression.evaluate(ctx, evalInstance);
                        // With no known identity on the instance being proved, only options with
                        // an unknown or uncertain identity and a condition that is not false could
                        // have produced it.
                        if (backwardChainValue == null)
                        {
                            // Identity of the new entity instance should not be known
                            if (!Boolean.FALSE.equals(condition) && (identity == null || identity == Uncertain.INSTANCE))
                            {
                                // anything could be true
                                option.conditionExpression.backwardChain(ctx, evalInstance, reporter, ruleRelevance);
                                option.identityExpression.backwardChain(ctx, evalInstance, reporter, ruleRelevance);
                            }
                        }
                        else
                        {
                            // Identity of the new entity instance should match the specified value
                            if (identity != null && identity != Uncertain.INSTANCE && ExpressionUtils.compare(identity, backwardChainValue) == 0)
                            {
                                if (Boolean.TRUE.equals(condition))
                                {
                                    // the value of the option is definitely true
                                    option.conditionExpression.backwardChain(ctx, evalInstance, reporter, ruleRelevance);
                                    option.identityExpression.backwardChain(ctx, evalInstance, reporter, ruleRelevance);
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    @Override
    public void backwardChainRelationship(EntityInstance instance, Relationship relationship, BackwardChainReporter reporter, Relevance ruleRelevance)
    {
        RuleTagCollection ruleTags = null;
        if (relationship == m_Relationship)
        {

            /*
               The purpose of backward chaining to this relationship could be to merely check
               whether or not an existing instance is or isn't present, or it could be for
               inference of a new relationship instance.
            */

            EntityInstance containingInstance;
            // A hypothetical instance has no real containing chain, so the session's hypothetical
            // parent is used instead.
            if (instance.isHypothetical())
            {
                containingInstance = instance.getSession().getHypotheticalEntityInstance(m_Relationship.getTargetEntity().getParentEntity());
            }
            else
            {
                containingInstance = instance;
                while (containingInstance.getEntity() != m_Relationship.getTargetEntity().getParentEntity())
                {
                    containingInstance = containingInstance.getContainingEntityInstance();
                }
            }

            // Evaluates each branch
            EvaluationContext ctx = new EvaluationContext(null, m_ScopeId, instance);
            int nCount = m_Options.size();
            for (int i = 0; i < nCount; i++)
            {
                EntityInstanceRuleOption option = m_Options.get(i);
                if (reporter.getFlags() == BackwardChainFlags.ALL)
                {
                    option.conditionExpression.backwardChain(ctx, instance, reporter, ruleRelevance);
                    option.identityExpression.backwardChain(ctx, instance, reporter, ruleRelevance);
                }
                else
                {
                    Object condition = option.conditionExpression.evaluate(ctx, instance);
                    if (Boolean.TRUE.equals(condition))
                    {
                        // The current option is true
                        option.conditionExpression.backwardChain(ctx, instance, reporter, ruleRelevance);
                        option.identityExpression.backwardChain(ctx, instance, reporter, ruleRelevance);
                        // Rule tags come only from definitely true options. They stay null under
                        // ALL flags and in the symmetric branch.
                        ruleTags = RuleTagCollection.merge(ruleTags, option.identityRuleTags);
                    }
                    else if (Boolean.FALSE.equals(condition))
                    {
                        // A false condition makes only the condition relevant
                        option.conditionExpression.backwardChain(ctx, instance, reporter, ruleRelevance);
                    }
                    else
                    {
                        // We have an indeterminate value, so both the condition and the identity value are relevant
                        Object identity = option.identityExpression.evaluate(ctx, instance);
                        if (identity == null || identity == Uncertain.INSTANCE)
                        {
                            // We have an unkown identity value which could take on any value for which the condition is true
                            option.conditionExpression.backwardChain(ctx, instance, reporter, ruleRelevance);
                            option.identityExpression.backwardChain(ctx, instance, reporter, ruleRelevance);
                        }
                        else
                        {
                            // We have a specific value for identity, so we evaluate this value separately
                            EntityInstance existingInstance = findExistingInstance(containingInstance, m_Relationship.getTargetEntity(), identity);
                            // With an unknown condition but a specific identity, the condition
                            // matters only while the relationship does not already definitely hold
                            // for that instance. The identity is always relevant.
                            if (existingInstance == null || m_Relationship.isTarget(instance, existingInstance) != Boolean.TRUE)
                            {
                                // We don't have this existing instance so this option is relevant
                                option.conditionExpression.backwardChain(ctx, instance, reporter, ruleRelevance);
                            }
                            option.identityExpression.backwardChain(ctx, instance, reporter, ruleRelevance);
                        }
                    }
                }
            }
        }
        else if (relationship == m_Relationship.getSymmetricRelationship())
        {
            // We need to backward chain the value of the identifying attribute of the target entity

            Entity inferredSourceEntity = m_Relationship.getTargetEntity();
            Entity targetEntity = m_Relationship.getSourceEntity();
            // Here the instance belongs to the inferred entity, so its identifying value is the
            // one being matched.
            Object identity = m_Relationship.getTargetEntity().getIdentifyingAttribute().getValue(instance);

            // Find the list of entity instances where a new option might be instantiated
            List<Relationship> chainList = getContainmentRelationshipChain(inferredSourceEntity.getParentEntity(), targetEntity);
            List<EntityInstance> possibleTargetInstances = new ArrayList<>();
            if (instance.isHypothetical())
            {
                EntityInstance hypotheticalParent = instance.getSession().getHypotheticalEntityInstance(inferredSourceEntity.getParentEntity());
                possibleTargetInstances.add(hypotheticalParent);
            }
            else
            {
                possibleTargetInstances.add(instance.getContainingEntityInstance());
            }
            for (Relationship currentContainmentRel : chainList)
            {
                // Transitions from each known instance to any target instance
                List<EntityInstance> nextInstances = new ArrayList<>();
                // If any parent's containment is not fully known, a hypothetical instance
                // represents the unknown children at the next level.
                boolean complete = true;
                for (EntityInstance currentParent : possibleTargetInstances)
                {
                    currentContainmentRel.backwardChainInternal(currentParent, reporter, false, false, ruleRelevance, null);
                    nextInstances.addAll(currentContainmentRel.getKnownTargets(currentParent));
                    if (!currentContainmentRel.isKnown(currentParent)) complete = false;
                }
                // If it is not exhaustively known whether or not there is an instance of
                // the containing entity which contains the source relationship, add
                // the hypothetical instance to the list
                if (!complete)
                {
                    nextInstances.add(instance.getSession().getHypotheticalEntityInstance(currentContainmentRel.getTargetEntity()));
                }
                possibleTargetInstances = nextInstances;
            }

            int nCount = m_Options.size();
            for (EntityInstance targetInstance : possibleTargetInstances)
            {
                EvaluationContext ctx = new EvaluationContext(null, m_ScopeId, targetInstance);
                for (int i = 0; i < nCount; i++)
                {
                    EntityInstanceRuleOption option = m_Options.get(i);
                    Object currentIdentity = option.identityExpression.evaluate(ctx, targetInstance);
                    // Unknown or uncertain on either side could still match, so only a definite
                    // mismatch excludes an option.
                    if (identity == null || identity == Uncertain.INSTANCE
                            || currentIdentity == null || currentIdentity == Uncertain.INSTANCE
                            || ExpressionUtils.compare(identity, currentIdentity) == 0)
                    {
                        // There is a possibility that this entity instance is the one being proven
                        Object currentCondition = option.conditionExpression.evaluate(ctx, targetInstance);
                        if (!Boolean.FALSE.equals(currentCondition))
                        {
                            option.conditionExpression.backwardChain(ctx, targetInstance, reporter, ruleRelevance);
                            option.identityExpression.backwardChain(ctx, targetInstance, reporter, ruleRelevance);
                        }
                    }
                }
            }
        }
        else
        {
            throw new IllegalArgumentException("this rule does not prove this relationship");
        }
        reporter.mergRuleTags(ruleTags);
    }


    private static List<Relationship> getContainmentRelationshipChain(Entity sourceEntity, Entity targetEntity)
    {
        List<Relationship> chain = new ArrayList<>(5);
        // Expects sourceEntity to be targetEntity or one of its ancestors, which the constructor
        // ensures for this call. With A containing B containing C, from A to C the result is
        // [containing relationship of B, containing relationship of C].
        while (targetEntity != sourceEntity)
        {
            chain.add(0, targetEntity.getContainingRelationship());
            targetEntity = targetEntity.getParentEntity();
        }
        return chain;
    }


    @Override
    public void visitExpressions(ExpressionVisitor visitor, Object arg)
    {
        int nCount = m_Options.size();
        for (int i = 0; i < nCount; i++)
        {
            EntityInstanceRuleOption option = m_Options.get(i);
            visitor.visitExpression(option.conditionExpression, arg);
            visitor.visitExpression(option.identityExpression, arg);
        }
    }
}
