package com.oracle.determinations.assess.data;

import com.oracle.determinations.engine.RuleTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holder of decision report entries, either the decision report itself or a node with child entries.
 * 
 */
public abstract class AssessDecisionNodeHolder 
{
    /**
     * Children are appended only through the package-private addChild, so callers get a read-only
     * view.
     */
    private ArrayList<AssessDecisionNode> children = new ArrayList<AssessDecisionNode>();
    private List<RuleTag> ruleTags;

    /**
     * @return The list of entries in this holder, these are the 'root' children of the decision report as a whole, or the children of a particular decision report node.
     */
    public List<AssessDecisionNode> getChildren()
    {
        return Collections.unmodifiableList( this.children );
    }
    
    void addChild( AssessDecisionNode n )
    {
        this.children.add(n);
    }
    
    void setRuleTags( List<RuleTag> ruleTags )
    {
        this.ruleTags = ruleTags;
    }
    
    public List<RuleTag> getRuleTags()
    {
        // Returns null, not an empty list, when no tags were set, as for a report built from a
        // null node.
        if( this.ruleTags != null )
            return Collections.unmodifiableList( this.ruleTags );
        else
            return null;
    }
}
