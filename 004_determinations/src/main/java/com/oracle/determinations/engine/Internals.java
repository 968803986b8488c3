package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.RelationshipTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides public access to package-private functionality.
 */
public class Internals
{
    public static EntityInstanceCollection getRelationshipValue(EntityInstance source, Relationship rel)
    {
        return source.getRelationshipValue(rel);
    }

    public static Object isTarget(Relationship rel, EntityInstance source, EntityInstance target)
    {
        return rel.isTarget(source, target);
    }

    /**
     * This method should be used when getting the possible relationship targets
     * for a particular entity instance. It handles special cases for looking up
     * targets from the session when they are unspecified.
     *
     * @param relInst The {@link EntityInstanceCollection} which contains the specified relationship's value, or null.
     * @param session The {@link Session} to query.
     * @param targetEntity The {@link Entity} which is the target.
     * @param includeInferredNotTargets passed on when getting the possible targets of a set.
     * @return A list of targets for the relationship, augmented by a hypothetical instance of the target entity if this is required.
     */
    public static List<RelationshipTarget> getPossibleTargets(EntityInstanceCollection relInst, Session session, Entity targetEntity,
                                                              boolean includeInferredNotTargets)
    {
        List<RelationshipTarget> result = new ArrayList<RelationshipTarget>();
        // isComplete returns an Object, so membership can be TRUE, another value or null. Null is
        // used when there is no collection.
        Object otherTargetMembership = (relInst == null ? null : relInst.isComplete());
        if (otherTargetMembership == Boolean.TRUE)
        {
            for(EntityInstance targetInst : relInst.trueTargets())
            {
                result.add(new RelationshipTarget(targetInst, Boolean.TRUE));
            }
            // A complete collection returns only its true targets; the hypothetical instance below
            // is never added.
            return result;
        }
        else if (relInst == null)
        {
            // No relationship value, so every instance of the target entity is a possible target.
            for(EntityInstance targetInst : session.getEntityInstances(targetEntity))
            {
                // Membership is null here, because there is no collection to report completeness.
                result.add(new RelationshipTarget(targetInst, otherTargetMembership));
            }
        }
        else if (relInst instanceof EntityInstanceList)
        {
            // For lists, we add all current target members first,
            // then loop through all other current target entity instances (if not
            // a closed relationship), and add them with unknown membership.
            EntityInstanceList list = (EntityInstanceList) relInst;
            for(EntityInstance targetInst : list.trueTargets())
            {
                result.add(new RelationshipTarget(targetInst, Boolean.TRUE));
            }
            // A closed list holds only its listed targets, so no other instances are offered.
            if(!list.isClosed())
            {
                // Sized as maximum id + 1 so instance identifiers index the array directly. For
                // example, ids 0..7 need 8 slots.
                boolean[] listedTargets = new boolean[session.getMaximumEntityInstanceId(targetEntity) + 1];
                for(EntityInstance targetInst : list.trueTargets())
                {
                    listedTargets[targetInst.getIdentifier()] = true;
                }
                for(EntityInstance targetInst : session.getEntityInstances(targetEntity))
                {
                    if(!listedTargets[targetInst.getIdentifier()])
                    {
                        result.add(new RelationshipTarget(targetInst, null));
                    }
                }
            }
        }
        else
        {
            // For sets, we add all current potential targets.
            EntityInstanceSet set = (EntityInstanceSet) relInst;
            for(RelationshipTarget target : set.possibleTargets(includeInferredNotTargets))
            {
                result.add(target);
            }
        }
        // Appended last, with the same membership value as the collection's completeness.
        if(!session.isEntityCollected(targetEntity))
        {
            // Add the special hypothetical instance for non-collected entities.
            EntityInstance hypotheticalInst = session.getHypotheticalEntityInstance(targetEntity);
            result.add(new RelationshipTarget(hypotheticalInst, otherTargetMembership));
        }
        return result;
    }
}
