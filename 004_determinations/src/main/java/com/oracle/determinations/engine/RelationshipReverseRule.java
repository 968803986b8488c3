/*
 * Derives the reverse half of a relationship from the forward half that other rules already
 * populate. think scans the forward (symmetric) relationship value on every source instance and
 * builds a table of sources for each target. It then writes the reverse value on each target
 * instance and asks the session to process the dirty relationship once. Backward chaining does not
 * evaluate a condition of its own: it follows each candidate source through the forward
 * relationship. visitExpressions reports the forward relationship and the target entity's
 * containment chain as nested enter and leave calls.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.ExpressionVisitor;
import com.oracle.determinations.engine.eval.RelationshipTarget;
import com.oracle.determinations.engine.eval.Relevance;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A rule used to populate a reverse relationship when some object already populates it. There are a
 * few rules that will compute the "half" of a relationship, and use this class to populate the
 * "other half".
 */
public class RelationshipReverseRule extends AbstractRule {
    // The reverse relationship this rule proves.
    private Relationship m_ReverseRelationship;

    /**
     * Returns true if we should automatically infer this relationship to come from the existence of the opposite relationship.
     */
    static boolean shouldInferReverseRelationship(Relationship rel) {
        // Only primary-direction, non-containment relationships qualify, and the
        // associative-entity check comes before the inferred check so that it wins even when the
        // relationship is marked inferred.
        if (!rel.isPrimaryDirection()) {
            return false;
        }
        if (rel.isContainmentRelationship()) {
            return false;
        }

        // always recreate associative entity proofs
        if (rel.getProvingRule() instanceof AssociativeEntityInstanceRule) {
            return true;
        }

        // don't re-create this relationship if it's included in someone else's proving rule
        if (rel.isInferred()) {
            return false;
        }

        return true;
    }

    /**
     * Constructor. The rule will populate a specified (reverse) relationship based on information
     * available in the opposite relationship.
     * @param revRel The relationship to prove
     */
    public RelationshipReverseRule(Relationship revRel) {
        // The base class is given the rulebase's global entity, not the relationship's source
        // entity.
        super(revRel.getSourceEntity().getRulebase().getGlobalEntity());

        m_ReverseRelationship = revRel;
    }

    /**
     * Obtains the relationship to be proved by this rule.
     */
    public Relationship getConcludingRelationship() {
        return m_ReverseRelationship;
    }

    @Override
    public List<Object> getProvedObjects() {
        return Arrays.asList(new Object[]{m_ReverseRelationship});
    }

    @Override
    protected void think(EntityInstance instance) {
        Session session = instance.getSession();
        // The forward relationship's stored values are the only input; the reverse value is
        // rebuilt from them.
        Relationship fwdRel = m_ReverseRelationship.getSymmetricRelationship();

        // Completeness starts from whether the forward source entity is collected, and is cleared
        // as soon as one source's forward value is missing or not complete.
        boolean sourceAllKnown = session.isEntityCollected(fwdRel.getSourceEntity());

        // Both arrays are indexed by target identifier and sized max id + 1 so every identifier
        // fits; rows of sourcesForTarget are allocated only for targets reached by some source.
        byte sourcesForTarget[][] = new byte[session.getMaximumEntityInstanceId(fwdRel.getTargetEntity()) + 1][];
        boolean hasSource[] = new boolean[session.getMaximumEntityInstanceId(fwdRel.getTargetEntity()) + 1];

        for (EntityInstance sourceInst : session.getEntityInstances(fwdRel.getSourceEntity())) {
            EntityInstanceCollection relInst = sourceInst.getRelationshipValue(fwdRel);
            // The identity test means any isComplete result other than the Boolean.TRUE instance,
            // including null, counts as incomplete.
            if (relInst == null || relInst.isComplete() != Boolean.TRUE) {
                sourceAllKnown = false;
            }
            if (relInst != null) {
                for (EntityInstance targetInst : relInst.trueTargets()) {
                    byte[] sources = sourcesForTarget[targetInst.getIdentifier()];
                    if (sources == null) {
                        // Each row is sized by the source entity's max id + 1 and indexed by
                        // source identifier; entries for sources that do not reach this target
                        // stay 0.
                        sources = sourcesForTarget[targetInst.getIdentifier()] = new byte[session.getMaximumEntityInstanceId(fwdRel.getSourceEntity()) + 1];
                    }
                    sources[sourceInst.getIdentifier()] = EntityInstanceSet.isTargetToEnum(Boolean.TRUE);
                    // The check runs before hasSource is set, so the first source passes and the
                    // second fails: if A and B both list T as a true target, A marks T and B
                    // throws.
                    if (fwdRel.isSingleSource() && hasSource[targetInst.getIdentifier()]) {
                        throw new IllegalArgumentException(MessageFormat.format(
                            "Multiple entity instances are targetting entity instance ''{1}'' via the single-source relationship ''{0}''",
                            fwdRel.getText(), targetInst.getDescription()));
                    }
                    hasSource[targetInst.getIdentifier()] = true;
                }
            }
        }
        // Every target instance gets a value; a target no source reached passes a null sources
        // row.
        for (EntityInstance targetInst : session.getEntityInstances(fwdRel.getTargetEntity())) {
            byte[] sources = sourcesForTarget[targetInst.getIdentifier()];
            // An unknown completeness (null) becomes complete for a single-source target that
            // already has its one source, since no other source may reach it.
            Object isComplete = sourceAllKnown ? Boolean.TRUE : null;
            if (fwdRel.isSingleSource() && hasSource[targetInst.getIdentifier()]) {
                isComplete = Boolean.TRUE;
            }
            EntityInstanceSet relInst = new EntityInstanceSet(session, fwdRel.getSourceEntity(), sources, isComplete);
            // Writing only on a change avoids touching values that are already equivalent.
            if (!relInst.isEquivalent(targetInst.getRelationshipValue(m_ReverseRelationship))) {
                targetInst.setRelationship(m_ReverseRelationship, relInst);
            }
        }

        session.processDirtyRelationship(m_ReverseRelationship);
    }

    @Override
    public void backwardChain(EntityInstance instance, BackwardChainReporter reporter, Relevance ruleRelevance) {
        // This rule concludes a relationship only, never an attribute.
        throw new IllegalStateException("This rule does not prove any attribute");
    }

    @Override
    public void backwardChainRelationship(EntityInstance instance, Relationship relationship, BackwardChainReporter reporter, Relevance ruleRelevance) {

        if (relationship != m_ReverseRelationship) {
            throw new IllegalArgumentException("This relationship is not proved via this rule");
        }

        List<EntityInstance> sources;

        // A single-target reverse value that is known and holds exactly one target is used
        // directly; otherwise every possible target is treated as a candidate source.
        if (m_ReverseRelationship.isSingleTarget() && m_ReverseRelationship.isKnown(instance) && m_ReverseRelationship.getAllTargets(instance).size() == 1) {
            sources = m_ReverseRelationship.getKnownTargets(instance);
        } else {
            sources = new ArrayList<EntityInstance>();
            List<RelationshipTarget> possibleTargets = m_ReverseRelationship.getPossibleTargets(instance, false);
            for (int i = 0, possibleTargetsSize = possibleTargets.size(); i < possibleTargetsSize; i++) {
                RelationshipTarget oRelTarget = possibleTargets.get(i);
                sources.add(oRelTarget.instance);
            }
        }

        // Handle containment
        m_ReverseRelationship.getTargetEntity().backwardChainContainment(instance.getSession(), reporter, ruleRelevance);

        // Backward-chain over reverse relationship source attributes.
        Relationship forwardRel = m_ReverseRelationship.getSymmetricRelationship();
        // Each candidate source is chained through the forward relationship with that
        // relationship's default silent and invisible flags for the source, and a null final
        // argument.
        for (EntityInstance source : sources) {
            boolean isSilent = forwardRel.isSilentByDefault(source);
            boolean isInvisible = forwardRel.isInvisibleByDefault(source);
            forwardRel.backwardChainInternal(source, reporter, isSilent, isInvisible, ruleRelevance, null);
        }
    }

    @Override
    public void visitExpressions(ExpressionVisitor visitor, Object arg) {
        ArrayList<Relationship> relationships = new ArrayList<Relationship>();
        relationships.add(m_ReverseRelationship.getSymmetricRelationship());

        // Walks from the target entity up through its parents until the global entity, collecting
        // each containing relationship.
        for (Entity entity = m_ReverseRelationship.getTargetEntity(); !entity.isGlobal(); entity = entity.getParentEntity()) {
            relationships.add(entity.getContainingRelationship());
        }
        // Entering in list order and leaving in reverse nests the calls: for [F, C, B], the order
        // is enter F, C, B, then leave B, C, F.
        for (int i = 0; i < relationships.size(); ++i) {
            visitor.enterRelationship(relationships.get(i), true, arg);
        }
        for (int i = relationships.size() - 1; i >= 0; --i) {
            visitor.leaveRelationship(relationships.get(i), arg);
        }
    }

}
