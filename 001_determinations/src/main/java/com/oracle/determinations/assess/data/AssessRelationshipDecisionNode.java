package com.oracle.determinations.assess.data;

import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;

import java.util.ArrayList;
import java.util.List;

/**
 * Assess relationship decision node.
 */
public final class AssessRelationshipDecisionNode
        extends AssessDecisionNode
{
    private String relId;
    /**
     * Left null when the relationship gives no target list; an empty list gives an empty
     * ArrayList.
     */
    private ArrayList<String> targets;
    /**
     * Always one of the three STATE_ constants once the constructor has run.
     */
    private String state;
    private String targetEnt;

    /**
     * Relationship node is unknown
     */
    public static final String STATE_UNKNOWN = "unknown";
    /**
     * Relationship node is uncertain
     */
    public static final String STATE_UNCERTAIN = "uncertain";
    /**
     * Relationship node is known
     */
    public static final String STATE_KNOWN = "known";

    /* package-private constructor */
    AssessRelationshipDecisionNode(DecisionReportNode node)
    {

        super(AssessRelationshipDecisionNode.makeNodeId(node),
                node.getRelationship().getText(),
                new AssessEntityInstanceIdentifier(
                        node.getEntityInstance().getEntity().getName(),
                        node.getEntityInstance().getName()),
                node.getEntityInstance().isHypothetical(),
                node.getRelationship().isInferred(node.getEntityInstance()),
                node.getStartRelevance(),
                node.getEndRelevance(),
                node.getRuleTags());

        // The relationship and instance are the same ones passed to super above, read again into
        // locals for the state checks.
        Relationship rel = node.getRelationship();
        EntityInstance inst = node.getEntityInstance();

        this.relId = rel.getName();
        this.targetEnt = rel.getTargetEntity().getName();

        List<EntityInstance> targetInsts;

        // Uncertainty is tested before knownness, so a relationship that reports both is classed
        // as uncertain.
        if (rel.isUncertain(inst))
        {
            this.state = STATE_UNCERTAIN;
            targetInsts = rel.getKnownTargets(inst);
        }
        else if (rel.isKnown(inst))
        {
            this.state = STATE_KNOWN;
            // Only a known relationship reports all of its targets; uncertain and unknown ones
            // report only the targets known so far.
            targetInsts = rel.getAllTargets(inst);
        }
        else
        {
            this.state = STATE_UNKNOWN;
            targetInsts = rel.getKnownTargets(inst);

        }

        if (targetInsts != null)
        {
            // Stores the target instance names only, keeping the order of the list the
            // relationship returns.
            this.targets = new ArrayList<>(targetInsts.size());
            for (EntityInstance targetInst : targetInsts)
            {
                targets.add(targetInst.getName());
            }
        }
    }

    /**
     * Returns the name of the relationship for this node.
     *
     * @return the relationship name.
     */
    public String getRelationshipId()
    {
        return relId;
    }


    /**
     * Returns an <code>ArrayList</code> containing the names of the target entity instances,
     * or <code>null</code> if no targets were available.
     *
     * @return the list of target entity instance names.
     */
    public ArrayList<String> getTargets()
    {
        return targets;
    }


    /**
     * Returns the state of the relationship.  If the relationship is unknown
     * the value <code>"unknown"</code> will be returned, if the relationship is
     * uncertain the value <code>"uncertain"</code> will be returned, if the
     * relationship is known the value <code>"known"</code> will be returned.
     *
     * @return the state of the relationship
     */
    public String getState()
    {
        return state;
    }


    /**
     * Returns the identifier of the entity that this node relates to.
     *
     * @return the relationship entity id
     */
    public String getTargetEntityId()
    {
        return targetEnt;
    }

}
