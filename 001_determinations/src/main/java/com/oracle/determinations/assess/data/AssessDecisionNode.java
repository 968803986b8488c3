package com.oracle.determinations.assess.data;

import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.RuleTag;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.List;

/**
 * Decision report entry retained as a node of the decision report in the produced JSON representation. This
 * entry holds data common to all types of inferencing statements.
 * 
 */
public abstract class AssessDecisionNode extends AssessDecisionNodeHolder
{
    /**
     * An engine node with id 42 gets the id "dn:42".
     */
    public static final String ID_PREFIX = "dn:";
    
    private String id;
    private String text;
    private AssessEntityInstanceIdentifier inst;
    private YearMonthDay relevanceStart;
    private YearMonthDay relevanceEnd;
    private boolean hypotheticalInstance = false;
    /**
     * Is this an inferred value or a deterministic value
     */
    protected boolean isInferred;
    
    AssessDecisionNode( String id, String text, AssessEntityInstanceIdentifier inst, boolean hypotheticalInstance, boolean isInferred, YearMonthDay relevanceStart, YearMonthDay relevanceEnd, List<RuleTag> ruleTags )
    {
        this.id = id;
        this.text = text;
        this.inst = inst;
        this.hypotheticalInstance = hypotheticalInstance;
        this.isInferred = isInferred;
        this.relevanceStart = relevanceStart;
        this.relevanceEnd = relevanceEnd;
        // The rule tag list is kept as passed, not copied. getRuleTags only wraps it read-only.
        this.setRuleTags(ruleTags);
    }
    
    /**
     * @return The id of this decision report node, made of the prefix "dn:" and the node id of the decision report node
     */
    public String getId()
    {
        return this.id;
    }

    /**
     * @return The text of this decision report node
     */
    public String getText()
    {
        return this.text;
    }
    
    /**
     * @return The entity instance that the decision report node relates to
     */
    public AssessEntityInstanceIdentifier getInstance()
    {
        return this.inst;
    }
    
    /**
     * @return The relevance start date of the entity instance that this node relates to
     */
    public YearMonthDay getRelevanceStart()
    {
        return this.relevanceStart;
    }
    
    /**
     * @return The relevance end date of the entity instance that this node relates to
     */
    public YearMonthDay getRelevanceEnd()
    {
        return this.relevanceEnd;
    }
    
    /**
     * @return True if this is a hypothetical entity instance or not
     */
    public boolean isHypotheticalInstance()
    {
        return this.hypotheticalInstance;
    }

    /**
     * @return Whether this inferencing decision was used to infer a value or was a deterministic value.
     */
    public boolean isInferred()
    {
        return this.isInferred;
    }
    
    static String makeNodeId( DecisionReportNode n )
    {
        return ID_PREFIX + n.getNodeId();
    }
}
