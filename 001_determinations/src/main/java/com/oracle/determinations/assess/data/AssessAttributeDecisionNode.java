/*
 * Turns one engine decision report node for an attribute into an output node. The superclass
 * receives an id of "dn:" plus the node id, the node text, an identifier built from the entity and
 * instance names, the hypothetical and inferred flags, the relevance dates and the rule tags. This
 * class adds the attribute name, a text label for its inferencing type, the attribute's value for
 * that instance and its value type. Getters expose these fields for the produced JSON.
 */
package com.oracle.determinations.assess.data;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.InferencingType;

/**
 * Decision report entry making up a node of the decision report in the produced JSON representation. This
 * entry holds data about an attribute inferencing statement.
 * 
 */
public final class AssessAttributeDecisionNode extends AssessDecisionNode
{
    /**
     * See {@link InferencingType#GOAL_ATTR}
     */
    public static final String INF_TYPE_GOAL = "goal";
    /**
     * See {@link InferencingType#BASE_LEVEL_ATTR}
     */
    public static final String INF_TYPE_BASE = "base-level";
    /**
     * See {@link InferencingType#INTERMEDIATE_ATTR}
     */
    public static final String INF_TYPE_INTERMEDIATE = "intermediate";
    /**
     * Any other inferencing type
     */
    public static final String INF_TYPE_STANDALONE = "stand-alone";
    
    private String attrId;
    private String infType;
    private Object val = null;
    private byte type;

    /**
     * The node must carry both an attribute and an entity instance, because both are dereferenced
     * here without null checks.
     */
    AssessAttributeDecisionNode(DecisionReportNode node)
    {
        super(makeNodeId(node), node.getAttributeText(), new AssessEntityInstanceIdentifier(node.getEntityInstance().getEntity().getName(), node.getEntityInstance().getName()), node.getEntityInstance().isHypothetical(), node.getAttribute().isInferred(node.getEntityInstance()), node.getStartRelevance(), node.getEndRelevance(), node.getRuleTags());
        
        Attribute attr = node.getAttribute();
        EntityInstance inst = node.getEntityInstance();
        
        this.attrId = attr.getName();

        InferencingType infType = attr.getInferencingType();
        // Only the goal, base-level and intermediate types get their own labels. Every other
        // inferencing type falls through to "stand-alone".
        if (infType == InferencingType.GOAL_ATTR)
        {
            this.infType = INF_TYPE_GOAL;
        }
        else if (infType == InferencingType.BASE_LEVEL_ATTR)
        {
            this.infType = INF_TYPE_BASE;
        }
        else if (infType == InferencingType.INTERMEDIATE_ATTR)
        {
            this.infType = INF_TYPE_INTERMEDIATE;
        }
        else
        {
            this.infType = INF_TYPE_STANDALONE;
        }
        this.isInferred = attr.isInferred(inst);
        // The value is read once, at construction, for this node's instance. Later changes in the
        // session are not reflected here.
        this.val = attr.getValue(inst);
        this.type = attr.getValueType();
    }
    
    public String getAttributeId()
    {
        return this.attrId;
    }

    public String getInferencingType()
    {
        return this.infType;
    }

    public Object getVal()
    {
        return this.val;
    }

    public byte getValueType()
    {
        return this.type;
    }
    
}
