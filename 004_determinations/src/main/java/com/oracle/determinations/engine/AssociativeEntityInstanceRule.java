package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainFlags;
import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionVisitor;
import com.oracle.determinations.engine.eval.PremiseConstant;
import com.oracle.determinations.engine.eval.Relevance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Internal.
 * A rule implementation class that identifies an instance of an entity by some outside relationship.
 * The definition of such instances is coming from another relationship.
 */
public class AssociativeEntityInstanceRule extends AbstractRule {

    /**
     * The entity whose instances are being inferred by this rule.
     */
    private Entity m_ProvedEntity;

    private Relationship m_AssociatedRelationship;
    private Expression m_Condition = PremiseConstant.TRUE_VALUE;
    /**
     * The target scope is nested inside the source scope, so the condition can refer to both
     * instances by these ids.
     */
    private String m_SourceScopeId;
    private String m_TargetScopeId;

    public AssociativeEntityInstanceRule(Entity provedEntity, Relationship associatedRelationship, String sourceScopeId,
            String targetScopeId) {
        // The rule belongs to the parent of the proved entity, because inferred instances are
        // created as children of a source instance of that parent.
        super(provedEntity.getParentEntity());

        m_ProvedEntity = provedEntity;
        m_AssociatedRelationship = associatedRelationship;
        m_SourceScopeId = sourceScopeId;
        m_TargetScopeId = targetScopeId;
    }

    public void setCondition(Expression condition) {
        m_Condition = condition;
    }

    public Relationship getAssociatedRelationship() {
        return m_AssociatedRelationship;
    }

    @Override
    public List<Object> getProvedObjects() {
        ArrayList<Object> provedObjs = new ArrayList<Object>();
        // The entity, its containing relationship and the associated relationship are all proved.
        provedObjs.add(m_ProvedEntity);
        provedObjs.add(m_ProvedEntity.getContainingRelationship());
        provedObjs.add(m_AssociatedRelationship);
        return provedObjs;
    }

    /**
     * Returns the entity whose instances are being inferred by this rule.
     */
    public Entity getConcludedEntity() {
        return m_ProvedEntity;
    }

    @Override
    public void think(Session session, List<EntityInstance> instances) {
        // After the per-instance passes, the collected state of the proved entity is updated.
        // Dirty entities and relationships are then processed once for the whole batch.
        super.think(session, instances);
        session.updateEntityCollected(m_ProvedEntity);
        session.processDirtyEntitiesAndRelationships();
    }

    @Override
    protected void think(EntityInstance sourceInstance) {
        Session session = sourceInstance.getSession();
        Relationship containmentRel = m_ProvedEntity.getContainingRelationship();
        Relationship containmentRevRel = containmentRel.getSymmetricRelationship();

        List<EntityInstance> missingTargets = new ArrayList<EntityInstance>();
        List<EntityInstance> deleteInstances = new ArrayList<EntityInstance>();
        HashMap<EntityInstance, EntityInstance> instancesForTargets = new HashMap<EntityInstance, EntityInstance>();

        // Create a map from target instances to existing index instances.
        // Record which index instances need to be deleted.
        for (EntityInstance inferredInstance : sourceInstance.getChildren(m_ProvedEntity)) {
            EntityInstance targetInstance = m_AssociatedRelationship.getTarget(inferredInstance);
            // An inferred instance whose associated target is gone is always deleted.
            if (targetInstance == null) {
                deleteInstances.add(inferredInstance);
            } else {
                // Each target is expected to map to one inferred instance. If two share a target,
                // the later one replaces the earlier in the map.
                instancesForTargets.put(targetInstance, inferredInstance);
            }
        }

        // Create a scope for the source, then target instances and test the condition for each target instance.
        EvaluationContext sourceCtx = new EvaluationContext(null, m_SourceScopeId, sourceInstance);
        // Select target instances. By default this is all instances in the system for the target entity.
        Entity targetEntity = this.m_AssociatedRelationship.getTargetEntity();
        // Containment starts as complete only when the target entity is collected. Any unknown
        // condition result below clears it.
        boolean isComplete = session.isEntityCollected(targetEntity);

        for (EntityInstance targetInst : session.getEntityInstances(targetEntity)) {
            EvaluationContext targetCtx = new EvaluationContext(sourceCtx, m_TargetScopeId, targetInst);
            Object result = m_Condition.evaluate(targetCtx, targetInst);
            // Results are compared by identity with the Boolean constants. Anything else,
            // including null, counts as unknown.
            if (result == Boolean.TRUE) {
                if (!instancesForTargets.containsKey(targetInst)) {
                    // Condition is true, add a new instance unless it already exists
                    missingTargets.add(targetInst);
                }
            } else {
                // Conditions are false or NULL, remove any existing index instance
                EntityInstance oldInferredInstance = instancesForTargets.get(targetInst);
                if (oldInferredInstance != null) {
                    deleteInstances.add(oldInferredInstance);
                }
                if (result != Boolean.FALSE) {
                    // Flag the inferred instance container as incomplete if a null
                    // value is encountered
                    isComplete = false;
                }
            }
        }
        // Delete all deleteInstances and then create all new instances in 2 separate loops.
        for (EntityInstance deleteInstance : deleteInstances) {
            // Changes are applied only after every condition has been evaluated, so evaluation
            // sees the instances as they were at the start. Deletions run before creations.
            session.deleteEntityInstanceInternal(deleteInstance);
        }
        for (EntityInstance missingTargetInstance : missingTargets) {
            // Each new child is linked to exactly one target through the associated relationship.
            EntityInstance inferredInstance = session.createEntityInstanceInternal(m_ProvedEntity, sourceInstance);
            inferredInstance.setRelationship(m_AssociatedRelationship,
                    new EntityInstanceList(missingTargetInstance));
        }

        // Update completion and repair relationships
        sourceInstance.markContainmentCompleteInternal(isComplete, m_ProvedEntity);
        // Containment in both directions and the associated relationship may have changed above,
        // so each is reprocessed.
        session.processDirtyRelationship(containmentRel);
        session.processDirtyRelationship(containmentRevRel);
        session.processDirtyRelationship(m_AssociatedRelationship);
    }

    @Override
    public void backwardChain(EntityInstance instance, BackwardChainReporter reporter, Relevance ruleRelevance) {
        // This rule proves only an entity and relationships, never an attribute.
        throw new RuntimeException("associative entity rule does not prove any attribute");
    }

    @Override
    public void backwardChainRelationship(EntityInstance instance, Relationship relationship,
            BackwardChainReporter reporter, Relevance ruleRelevance) {
        Session session = instance.getSession();
        if (relationship == m_AssociatedRelationship) {
            // Nothing to backward chain for the associated relationship
        } else if (relationship == m_ProvedEntity.getContainingRelationship()) {
            Entity targetEntity = m_AssociatedRelationship.getTargetEntity();

            // Target instances are resolved first, so the condition can be chained against them.
            targetEntity.backwardChainContainment(session, reporter, ruleRelevance);

            List<EntityInstance> targetInstances;

            if (!relationship.isKnown(instance)) {
                // A copy is taken so that adding the hypothetical instance does not change the
                // session's list. The hypothetical instance stands for targets not yet known.
                targetInstances = new ArrayList<>(session.getEntityInstances(targetEntity));
                if (!session.isEntityCollected(m_AssociatedRelationship.getTargetEntity())) {
                    // add hypothetical
                    targetInstances.add(session.getHypotheticalEntityInstance(targetEntity));
                }
            } else if (BackwardChainFlags.isAll(reporter.getFlags())) {
                // With the all flag set, every target is chained even though containment is
                // already known.
                targetInstances = session.getEntityInstances(targetEntity);
            } else {
                targetInstances = new ArrayList<>();
                // Otherwise only the targets of existing inferred instances are chained. If there
                // are none, all target instances are used.
                for (EntityInstance inferredInstance : m_ProvedEntity.getContainingRelationship()
                        .getAllTargets(instance)) {
                    targetInstances.add(m_AssociatedRelationship.getTarget(inferredInstance));
                }

                if (targetInstances.isEmpty()) {
                    targetInstances = session.getEntityInstances(m_AssociatedRelationship.getTargetEntity());
                }
            }
            // Backward chain the condition for each target instance
            EvaluationContext sourceCtx = new EvaluationContext(null, m_SourceScopeId, instance);

            for (EntityInstance targetInstance : targetInstances) {
                EvaluationContext targetCtx = new EvaluationContext(sourceCtx, m_TargetScopeId, targetInstance);
                m_Condition.backwardChain(targetCtx, targetInstance, reporter, ruleRelevance);
            }
        } else {
            throw new IllegalArgumentException("This relationship is not proved by this rule");
        }
    }

    @Override
    public void visitExpressions(ExpressionVisitor visitor, Object userArg) {
        visitor.enterScope(userArg);
        // The condition may have been set to null through setCondition, so it is visited only when
        // present.
        if (m_Condition != null) {
            visitor.visitExpression(m_Condition, userArg);
        }
        visitor.leaveScope(userArg);
        // The target entity's containment is visited in its own scope, so it counts as a
        // dependency of this rule.
        visitor.enterScope(userArg);
        ExpressionUtils.visitContainment(visitor, m_AssociatedRelationship.getTargetEntity(), userArg);
        visitor.leaveScope(userArg);
    }

}
