/*
 * Rebuilds an inferred entity's containment value under each parent instance from the targets of
 * the instance-rule relationships registered on it. The public think defers to the base class's
 * pass over the instances, then marks the inferred entity collected and processes dirty entities
 * so dependants see the new value in the same pass. backwardChainRelationship reports the source
 * relationships, after their own containment, as what the containment depends on. visitExpressions
 * declares the same dependencies as nested relationship paths.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.ExpressionVisitor;
import com.oracle.determinations.engine.eval.Relevance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>The rule that infers the containment relationship of an inferred entity whose instances are
 * created by instance rules concluding other (non-containment) relationships.</p>
 *
 * <p>Such rules create the instances under the containing instance but do not own its containment
 * value. This rule, thought for each containing instance, keeps the children that some source
 * instance below it still targets through one of those relationships, deletes the others, and sets
 * the containment value with the combined completeness of the relationships.</p>
 */
final class EntityInstanceContainmentRule extends AbstractRule
{
    /**
     * The entity whose instances this rule keeps or deletes; the rule itself belongs to that
     * entity's parent.
     */
    private final Entity m_InferredEntity;
    /**
     * Every entry targets m_InferredEntity. An empty list leaves nothing referenced, so think
     * deletes every known child and reports the value complete.
     */
    private final List<Relationship> m_InferredInstanceRelationships = new ArrayList<>();


    /**
     * <p>Creates the rule</p>
     *
     * @param inferredEntity the inferred entity whose containment relationship is concluded
     */
    public EntityInstanceContainmentRule(Entity inferredEntity)
    {
        // The rule's entity is the parent of the inferred entity, so each containing instance is
        // thought separately.
        super(inferredEntity.getParentEntity());
        m_InferredEntity = inferredEntity;
    }


    /**
     * <p>Adds a relationship, concluded by an instance rule, whose targets are instances of the
     * inferred entity</p>
     *
     * @param relationship the relationship
     */
    public void addInferredInstanceRelationship(Relationship relationship)
    {
        // Compared by identity; a mismatch is refused before the list changes.
        if (relationship.getTargetEntity() != m_InferredEntity)
        {
            throw new IllegalArgumentException("The relationship does not target the inferred entity");
        }
        m_InferredInstanceRelationships.add(relationship);
    }


    /**
     * <p>Returns the relationship concluded by this rule</p>
     *
     * @return the containment relationship of the inferred entity
     */
    public Relationship getConcludingRelationship()
    {
        return m_InferredEntity.getContainingRelationship();
    }


    @Override
    public List<Object> getProvedObjects()
    {
        return Collections.<Object>singletonList(getConcludingRelationship());
    }


    @Override
    public int think(Session session, List<EntityInstance> instances)
    {
        // As in EntityInstanceRule: the rules that read the containment value are dirtied in
        // this pass, not left for a later think.
        int thinkCount = super.think(session, instances);
        // Done after the base pass over the given instances, so the inferred entity counts as
        // collected only then.
        session.updateEntityCollected(m_InferredEntity);
        session.processDirtyEntitiesAndRelationships();
        return thinkCount;
    }


    @Override
    protected void think(EntityInstance parentInstance)
    {
        Session session = parentInstance.getSession();
        Relationship containmentRel = getConcludingRelationship();

        // Collects the targets of every source below this instance. TRUE stays only while every
        // source value is complete and every source entity is fully collected; unknown wins over
        // uncertain, as in EntityInstanceRule.
        Set<EntityInstance> referenced = new HashSet<>();
        // Completeness can only drop, e.g. sources complete and uncertain give Uncertain, while
        // adding one null value gives null, which nothing raises again.
        Object completeness = Boolean.TRUE;
        for (Relationship relationship : m_InferredInstanceRelationships)
        {
            // An uncollected source entity may still gain instances whose targets would change the
            // list.
            if (!session.isEntityCollected(relationship.getSourceEntity()))
            {
                completeness = null;
            }
            for (EntityInstance source : session.getEntityInstances(relationship.getSourceEntity()))
            {
                // Sources under other parents are skipped, as is a source with no ancestor of this
                // rule's entity, for which getContainingInstance gives null.
                if (getContainingInstance(source) != parentInstance)
                {
                    continue;
                }
                EntityInstanceCollection value = source.getRelationshipValue(relationship);
                // A missing value counts as unknown completeness and adds no targets.
                Object valueCompleteness = value != null ? value.isComplete() : null;
                if (valueCompleteness == null)
                {
                    completeness = null;
                }
                else if (valueCompleteness == Uncertain.INSTANCE && completeness != null)
                {
                    completeness = Uncertain.INSTANCE;
                }
                if (value != null)
                {
                    // Only true targets count; the set drops duplicates when several sources name
                    // the same child.
                    for (EntityInstance target : value.trueTargets())
                    {
                        referenced.add(target);
                    }
                }
            }
        }

        // Deletes the children no source refers to any more. They are gathered first, so deletion
        // does not happen while iterating the containment value.
        List<EntityInstance> children = new ArrayList<>();
        List<EntityInstance> targetsToRemove = new ArrayList<>();
        // Only the parent's known children are examined, so a referenced instance that is not
        // already a child is never added.
        for (EntityInstance child : containmentRel.getKnownTargets(parentInstance))
        {
            if (referenced.contains(child))
            {
                // Kept children retain the order of the current containment value.
                children.add(child);
            }
            else
            {
                targetsToRemove.add(child);
            }
        }
        for (EntityInstance child : targetsToRemove)
        {
            session.deleteEntityInstanceInternal(child);
        }

        // The completeness here is TRUE, null or Uncertain, never OTHER_TARGETS_POSSIBLE, so the
        // new list is closed.
        EntityInstanceList relInst = new EntityInstanceList(children, completeness);
        // An equivalent result leaves the stored relationship value untouched.
        if (!relInst.isEquivalent(parentInstance.getRelationshipValue(containmentRel)))
        {
            parentInstance.setRelationship(containmentRel, relInst);
        }
    }


    /**
     * Walks up from a source instance to the instance of this rule's entity that contains it.
     */
    private EntityInstance getContainingInstance(EntityInstance source)
    {
        // Compares entities by identity while walking up. It returns the source itself when it is
        // already of the rule's entity, and null when the top is passed without a match.
        EntityInstance instance = source;
        while (instance != null && instance.getEntity() != getEntity())
        {
            instance = instance.getContainingEntityInstance();
        }
        return instance;
    }


    @Override
    public void backwardChain(EntityInstance instance, BackwardChainReporter reporter, Relevance ruleRelevance)
    {
        // Only the containment relationship is proved, so attribute chaining is refused outright.
        throw new IllegalStateException("This rule does not prove any attribute");
    }


    @Override
    public void backwardChainRelationship(EntityInstance instance, Relationship relationship, BackwardChainReporter reporter, Relevance ruleRelevance)
    {
        if (relationship != getConcludingRelationship())
        {
            throw new IllegalArgumentException("This relationship is not proved via this rule");
        }
        Session session = instance.getSession();
        for (Relationship sourceRel : m_InferredInstanceRelationships)
        {
            Entity sourceEntity = sourceRel.getSourceEntity();
            // The sources are reached through their own containment, which is chained first.
            sourceEntity.backwardChainContainment(session, reporter, ruleRelevance);
            List<EntityInstance> sources = new ArrayList<>();
            for (EntityInstance source : session.getEntityInstances(sourceEntity))
            {
                // A hypothetical instance stands for any parent and so takes every source
                // instance; a real one takes only its own descendants.
                if (instance.isHypothetical() || getContainingInstance(source) == instance)
                {
                    sources.add(source);
                }
            }
            // Sources not yet collected are represented by the hypothetical instance.
            if (!session.isEntityCollected(sourceEntity))
            {
                sources.add(session.getHypotheticalEntityInstance(sourceEntity));
            }
            for (EntityInstance source : sources)
            {
                // The silent and invisible flags come from each source's relationship defaults.
                sourceRel.backwardChainInternal(source, reporter, sourceRel.isSilentByDefault(source),
                        sourceRel.isInvisibleByDefault(source), ruleRelevance, null);
            }
        }
    }


    @Override
    public void visitExpressions(ExpressionVisitor visitor, Object arg)
    {
        // For each source relationship, the containment path from this rule's entity down to the
        // source entity comes first, then the relationship itself; leaving runs in reverse, so the
        // calls nest. No path has hypothetical targets, because those would make the rule depend
        // on the containment relationship it proves.
        for (Relationship relationship : m_InferredInstanceRelationships)
        {
            List<Relationship> path = new ArrayList<>();
            // Walking up from the source entity and inserting at the front gives a top-down path,
            // e.g. source C under B under this rule's entity A yields [containment of B,
            // containment of C, relationship].
            for (Entity entity = relationship.getSourceEntity(); entity != getEntity(); entity = entity.getParentEntity())
            {
                path.add(0, entity.getContainingRelationship());
            }
            path.add(relationship);
            for (int i = 0; i < path.size(); i++)
            {
                visitor.enterRelationship(path.get(i), false, arg);
            }
            for (int i = path.size() - 1; i >= 0; i--)
            {
                visitor.leaveRelationship(path.get(i), arg);
            }
        }
    }
}
