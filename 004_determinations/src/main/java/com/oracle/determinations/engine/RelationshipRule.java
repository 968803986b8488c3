/*
 * Infers a relationship and its reverse from a boolean condition over each source and target pair.
 * The scope ids name the source and target in a parent and child evaluation context, and the
 * condition is evaluated in the child context. The batch think evaluates every pair, fills one
 * byte matrix per direction with per-instance completeness, writes both sides, then marks both
 * relationships dirty. Backward chaining picks candidate partners for one instance and chains the
 * condition once per pair, with the contexts swapped when the reverse direction is asked for. The
 * condition and both scope ids are set after construction, and a null condition behaves
 * differently in the two paths.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainFlags;
import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionVisitor;
import com.oracle.determinations.engine.eval.Relevance;

import java.util.Arrays;
import java.util.List;

/**
 * Given a relationship and a logical expression, we infer the value of the
 * relationship.
 */
public final class RelationshipRule extends AbstractRule {

    // The boolean condition for when this relationship exists.
    private Expression m_Condition;

    // The relationship to infer.
    private final Relationship m_Relationship;

    // The reverse relationship.
    private final Relationship m_ReverseRelationship;

    // The context ID for the source object.
    private String sourceScopeId;

    // The context ID for the target object.
    private String targetScopeId;

    /**
     * Constructor.
     * 
     * @param relationship The relationship to derive.
     */
    public RelationshipRule(Relationship relationship) {
        // The base class is given the rulebase's global entity, not either end of the
        // relationship.
        super(relationship.getSourceEntity().getRulebase().getGlobalEntity());
        m_Relationship = relationship;
        // The reverse is captured once, so the two fields always describe the same pair.
        m_ReverseRelationship = relationship.getSymmetricRelationship();
    }

    public Relationship getRelationship() {
        return m_Relationship;
    }
    

    @Override
    public List<Object> getProvedObjects() {
        // Both directions are listed because the batch think writes both.
        return Arrays.asList((Object) m_Relationship, (Object) m_ReverseRelationship);
    }

    /**
     * Obtains the context ID for the source object.
     */
    public String getSourceScopeId() {
        return sourceScopeId;
    }

    /**
     * Obtains the context ID for the target object.
     */
    public String getTargetScopeId() {
        return targetScopeId;
    }

    /**
     * Sets the context ID for the source object.
     * 
     * @param sourceScopeId The context ID for the source.
     * @throws NullPointerException If {@code sourceScopeId} is null.
     * @throws IllegalArgumentException If {@code sourceScopeId} is empty.
     */
    public void setSourceScopeId(String sourceScopeId) {
        // A null argument fails at length() with NullPointerException before the empty check.
        if (sourceScopeId.length() == 0) {
            throw new IllegalArgumentException("Source scope id must be non-empty");
        }
        this.sourceScopeId = sourceScopeId;
    }

    /**
     * Sets the context ID for the target object.
     * 
     * @param targetScopeId The context ID for the target.
     * @throws NullPointerException If {@code targetScopeId} is null.
     * @throws IllegalArgumentException If {@code targetScopeId} is empty.
     */
    public void setTargetScopeId(String targetScopeId) {
        if (targetScopeId.length() == 0) {
          throw new IllegalArgumentException("Target scope id must be non-empty");
        }
        this.targetScopeId = targetScopeId;
    }
    
    protected Relationship getConcludingRelationship() {
        return m_Relationship;
    }

    @Override
    public void backwardChain(EntityInstance instance, BackwardChainReporter reporter, Relevance ruleRelevance) {
        // This rule proves relationships only, so attribute backward chaining is rejected.
        throw new IllegalArgumentException("");
    }

    @Override
    public void backwardChainRelationship(EntityInstance instance, Relationship relationship, BackwardChainReporter reporter, Relevance ruleRelevance) {
        Session session = instance.getSession();
        // A non-primary relationship is taken as the reverse direction: containment is chained for
        // m_Relationship's source entity, whose instances are the partners reached that way, and
        // the pair contexts are swapped.
        if (!relationship.isPrimaryDirection()) {
            m_Relationship.getSourceEntity().backwardChainContainment(session, reporter, ruleRelevance);
            backwardChainInternal(instance, reporter, ruleRelevance,true);
        } else {
            m_Relationship.getTargetEntity().backwardChainContainment(session, reporter, ruleRelevance);
            backwardChainInternal(instance, reporter, ruleRelevance, false);
        }
    }

    /**
     * This per-pair variant picks the direction the same way but chains no containment.
     */
    public void backwardChainRelationshipItem(EntityInstance instance, EntityInstance target, Relationship relationship, BackwardChainReporter reporter, Relevance ruleRelevance) {
        if (!relationship.isPrimaryDirection()) {
            backwardChainInternalItem(instance, target, reporter, ruleRelevance, true);
        } else {
            backwardChainInternalItem(instance, target, reporter, ruleRelevance, false);
        }
    }

    /**
     * The instance must belong to the source entity of the chosen direction, which for reverse is
     * m_Relationship's target entity.
     */
    private void backwardChainInternal(EntityInstance instance, BackwardChainReporter reporter, Relevance ruleRelevance, boolean reverse) {
        Relationship rel = reverse ? m_ReverseRelationship : m_Relationship;
        if (instance.getEntity() != rel.getSourceEntity()) {
            throw new IllegalArgumentException("Entity instance does not match expected entity");
        }
        // With no condition there is nothing to chain, although the batch think treats a missing
        // condition as true for every pair.
        if (m_Condition == null) {
            return;
        }
        List<EntityInstance> entityInstances = null;

        // Every instance of the target entity is a candidate when the flags ask for all or the
        // value is unknown; otherwise only the known targets are, or the known non-targets when
        // there are no targets.
        if ((reporter.getFlags() == BackwardChainFlags.ALL) || (reporter.getFlags() == BackwardChainFlags.ALL_WITH_RELEVANCE) || !rel.isKnown(instance)) {
            entityInstances = instance.getSession().getEntityInstances(rel.getTargetEntity());
        } else {
            if (rel.isKnown(instance)) {
                entityInstances = rel.getAllTargets(instance);
                if (entityInstances.size() == 0) {
                    entityInstances = rel.getKnownNotTargets(instance);
                }
            }
        }

        if (entityInstances != null) {
            for (EntityInstance otherInstance : entityInstances) {
                backwardChainInternalItem(instance, otherInstance, reporter, ruleRelevance, reverse);
            }

            // handle hypothetical

            Session session = instance.getSession();
            // An unknown value over an entity that is not fully collected also chains one
            // hypothetical instance, standing for targets not present in the session.
            if (!rel.isKnown(instance) && !session.isEntityCollected(rel.getTargetEntity())) {
                EntityInstance otherInstance = session.getHypotheticalEntityInstance(rel.getTargetEntity());
                backwardChainInternalItem(instance, otherInstance, reporter, ruleRelevance, reverse);
            }
        }

    }

    private void backwardChainInternalItem(EntityInstance instance, EntityInstance otherInstance, BackwardChainReporter reporter, Relevance ruleRelevance, boolean reverse) {
        Relationship rel = reverse ? m_ReverseRelationship : m_Relationship;
        if (instance.getEntity() != rel.getSourceEntity()) {
            throw new IllegalArgumentException("Entity instance does not match expected entity");
        }
        if (m_Condition == null) {
            return;
        }

        // In reverse the instance is the forward target, so the partner is bound to sourceScopeId
        // and the instance to targetScopeId; the condition is always chained in the target context
        // against its target-side instance.
        if (reverse) {
            EvaluationContext sourceCtx = new EvaluationContext(null, sourceScopeId, otherInstance);
            EvaluationContext targetCtx = new EvaluationContext(sourceCtx, targetScopeId, instance);
            // Backward-chain the condition
            m_Condition.backwardChain(targetCtx, instance, reporter, ruleRelevance);

        } else {
            EvaluationContext sourceCtx = new EvaluationContext(null, sourceScopeId, instance);
            EvaluationContext targetCtx = new EvaluationContext(sourceCtx, targetScopeId, otherInstance);
            // Backward-chain the condition
            m_Condition.backwardChain(targetCtx, otherInstance, reporter, ruleRelevance);
        }
    }

    @Override
    public void visitExpressions(ExpressionVisitor visitor, Object arg) {
        // A missing condition is skipped, but containment of both ends is always visited.
        if (m_Condition != null) {
            visitor.visitExpression(m_Condition, arg);
        }

        ExpressionUtils.visitContainment(visitor, m_Relationship.getSourceEntity(), arg);
        ExpressionUtils.visitContainment(visitor, m_Relationship.getTargetEntity(), arg);
    }

    /**
     * Obtains the boolean condition for when this relationship exists.
     */
    public Expression getCondition() {
        return m_Condition;
    }

    /**
     * Sets the boolean condition for when this relationship exists.
     * 
     * @param condition The condition as a boolean predicate over the source and target
     *        of the relationship being declared.
     * @throws IllegalArgumentException if condition does not denote a boolean value.
     */
    public void setCondition(Expression condition) {
        // value type 1 denotes a boolean
        if (condition.getValueType() != 1) {
            // The condition is rejected here at set time so that the evaluate calls only see
            // conditions of that value type.
            throw new IllegalArgumentException("Relationship rule expression must return a boolean value");
        }
        m_Condition = condition;
    }

    @Override
    public void think(Session session, List<EntityInstance> instances) {

        // Pairs are evaluated in tiles of 32 sources by 32 targets; every pair is still evaluated
        // once, only the order changes. For 70 sources and 40 targets the source blocks are 0-31,
        // 32-63 and 64-69 and the target blocks 0-31 and 32-39, giving 6 tiles and 2800
        // evaluations.
        final int DEFAULT_SPAN = 32;
        int spanSize = DEFAULT_SPAN;

        List<EntityInstance> sourceInstances = session.getEntityInstances(m_Relationship.getSourceEntity());
        List<EntityInstance> targetInstances = session.getEntityInstances(m_Relationship.getTargetEntity());

        // Completeness arrays are indexed by position in the instance lists, while the byte rows
        // are indexed by instance identifier.
        Object[] sourceCompleteness = new Object[sourceInstances.size()];
        Object[] targetCompleteness = new Object[targetInstances.size()];

        byte[][] targets = new byte[sourceInstances.size()][];
        byte[][] reverseTargets = new byte[targetInstances.size()][];

        for (int idx = 0; idx < sourceInstances.size(); idx++) {
            // A source's value can only be complete when every target instance is collected, so it
            // starts at TRUE only then and at null (unknown) otherwise; targets mirror this with
            // the source entity.
            sourceCompleteness[idx] = session.isEntityCollected(m_Relationship.getTargetEntity()) ? Boolean.TRUE : null;
            // Each row is sized by the max identifier + 1 of the other side's entity so any
            // identifier can index it.
            targets[idx] = new byte[session.getMaximumEntityInstanceId(m_Relationship.getTargetEntity()) + 1];
        }
        for (int idx = 0; idx < targetInstances.size(); idx++) {
            targetCompleteness[idx] = session.isEntityCollected(m_Relationship.getSourceEntity()) ? Boolean.TRUE : null;
            reverseTargets[idx] = new byte[session.getMaximumEntityInstanceId(m_Relationship.getSourceEntity()) + 1];
        }

        for (int sbase = 0; sbase < sourceInstances.size(); sbase += spanSize) {
            for (int tbase = 0; tbase < targetInstances.size(); tbase += spanSize) {
                for (int sidx = sbase; sidx < sbase + spanSize && sidx < sourceInstances.size(); sidx++) {
                    EntityInstance source = sourceInstances.get(sidx);
                    // The source context is built once per source in each tile and reused as the
                    // parent of every target context.
                    EvaluationContext sourceCtx = new EvaluationContext(null, sourceScopeId, source);
                    for (int tidx = tbase; tidx < tbase + spanSize && tidx < targetInstances.size(); tidx++) {
                        EntityInstance target = targetInstances.get(tidx);
                        EvaluationContext targetCtx = new EvaluationContext(sourceCtx, targetScopeId, target);

                        // A missing condition makes every pair a target, so the relationship links
                        // all sources to all targets.
                        Object result = m_Condition != null ? m_Condition.evaluate(targetCtx, target) : Boolean.TRUE;
                        // An unknown result leaves both matrix entries at 0 and makes both
                        // instances' completeness null, and null is never raised again.
                        if (result == null) {
                            targets[sidx][target.getIdentifier()] = reverseTargets[tidx][source.getIdentifier()] = 0;
                            targetCompleteness[tidx] = null;
                            sourceCompleteness[sidx] = null;
                        } else {
                            // The same byte goes into both matrices, keeping the forward and
                            // reverse values consistent pair by pair.
                            targets[sidx][target.getIdentifier()] = reverseTargets[tidx][source.getIdentifier()] = EntityInstanceSet.isTargetToEnum(result);
                            // An uncertain result only downgrades TRUE, so the order of strength
                            // is null, then uncertain, then TRUE: uncertain after null stays null,
                            // and null after uncertain becomes null.
                            if (result == Uncertain.INSTANCE) {
                                if (targetCompleteness[tidx] == Boolean.TRUE) {
                                    targetCompleteness[tidx] = Uncertain.INSTANCE;
                                }
                                if (sourceCompleteness[sidx] == Boolean.TRUE) {
                                    sourceCompleteness[sidx] = Uncertain.INSTANCE;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Each direction is written only where the new set differs from the current value.
        for (int idx = 0; idx < sourceInstances.size(); idx++) {
            EntityInstance sourceInstance = sourceInstances.get(idx);
            EntityInstanceSet newRelInstance = new EntityInstanceSet(session, m_Relationship.getTargetEntity(), targets[idx], sourceCompleteness[idx]);
            EntityInstanceCollection currentRelInstance = sourceInstance.getRelationshipValue(m_Relationship);
            if (!newRelInstance.isEquivalent(currentRelInstance)) {
                sourceInstance.setRelationship(m_Relationship, newRelInstance);
            }
        }
        for (int idx = 0; idx < targetInstances.size(); idx++) {
            EntityInstance targetInstance = targetInstances.get(idx);
            // Reverse sets hold instances of the reverse relationship's target entity, which is
            // m_Relationship's source entity.
            EntityInstanceSet newRelInstance = new EntityInstanceSet(session, m_ReverseRelationship.getTargetEntity(), reverseTargets[idx], targetCompleteness[idx]);
            EntityInstanceCollection currentRelInstance = targetInstance.getRelationshipValue(m_ReverseRelationship);
            if (!newRelInstance.isEquivalent(currentRelInstance)) {
                targetInstance.setRelationship(m_ReverseRelationship, newRelInstance);
            }
        }
        // Both directions are marked dirty only after every instance has been written.
        session.processDirtyRelationship(m_Relationship);
        session.processDirtyRelationship(m_ReverseRelationship);
    }

    /**
     * The batch think above does all the work and never delegates to this per-instance form, so it
     * is left empty.
     */
    @Override
    protected void think(EntityInstance instance) {
        // Not used
    }

    @Override
    public String toString() {
        return "RelationshipRule { Entity = " + m_Entity + " ; relationship = " + m_Relationship
        + " ; reverseRelationship = " + m_ReverseRelationship + " ; condition = " + m_Condition + " }";
    }

}
