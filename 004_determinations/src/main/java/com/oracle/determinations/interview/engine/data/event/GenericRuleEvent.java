/*
 * Snapshots an engine inferencing event into a serializable rule event. The constructor copies the
 * event's name, raw and parsed parameters and entity instance. It also walks the decision report
 * to record each attribute that appears there, together with its value at that moment. Two events
 * are equal when their class, name, parameters and ordered contributing attributes all match,
 * while hashing uses only name and parameters, which equal events share.
 */
package com.oracle.determinations.interview.engine.data.event;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.InferencingEvent;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents a generic rule event which is the result of 
 * inferencing on a rule which had return types attached to it.
 *
 */
public class GenericRuleEvent implements RuleEvent,Serializable{
    /**
     * Attributes found in the decision report in depth-first order, each attribute and instance
     * pair kept once.
     */
    protected final AttributeInstance[] contributingAttributes;
    protected final InterviewInstanceIdentifier ctx;  
    protected final String params;
    protected final String[] parsedParams;
    protected final String name;
   
    private static final long serialVersionUID = -2524479633077937753L;
    
    public GenericRuleEvent(InferencingEvent event) {
    	contributingAttributes = populateContributingAttributes(event);
        ctx = new InterviewInstanceIdentifier(event.getEntityInstance());
        params = event.getParameters();
        parsedParams = event.getParsedParameters();
        name = event.getName();
    }
    
    /**
     * @return the name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @return the params
     */
    @Override
    public String getParameters() {
        return params;
    }
    
    
    /**
     * @return the parsed params
     */
    @Override
    public String[] getParasedParams() {
        return parsedParams;
    }

	/**
	 * @return the ctx
	 */
	@Override
	public InterviewInstanceIdentifier getContext() {
		return ctx;
	}
   
	public AttributeInstance[] getContributingAttributes() {
	    return contributingAttributes;
	}
	
	@Override
	public int hashCode() {
	    return name.hashCode() + params.hashCode() + 1;
	}
	
	
	
	@Override
	public boolean equals(Object obj) {
		// Requires the exact same runtime class, so a subclass instance is never equal to a plain
		// GenericRuleEvent.
		if (obj == null || !obj.getClass().equals(this.getClass())) {
			return false;
		}
		if(obj instanceof GenericRuleEvent) {
			GenericRuleEvent event2 = (GenericRuleEvent)obj;
			
			if(getName().equals(event2.getName()) && getParameters().equals(event2.getParameters()) &&
					contributingAttributes.length == event2.contributingAttributes.length) {
				
				// Order matters: the same attributes listed in a different order make the events
				// unequal.
				for(int i=0; i<contributingAttributes.length;i++) {
					AttributeInstance inst1 = contributingAttributes[i];
					AttributeInstance inst2 = event2.contributingAttributes[i];
					if(!inst1.equals(inst2)) {
						return false;
					}
				}
				return true;
			}
			return false;
			
		}
		return super.equals(obj);
		
	}
	
	/**
	 * Depth-first walk in which visited stops a node reached by more than one path from being
	 * walked twice. A child whose attribute and instance pair is already in aiList is skipped
	 * together with its whole subtree, because continue also bypasses the recursive call.
	 */
	private void collectContributingAttributes(DecisionReportNode decisionReport,List<AttributeInstance> aiList, Set<DecisionReportNode> visited) {
		if(visited.contains(decisionReport)) {
			return;
		}
		visited.add(decisionReport);
		for (DecisionReportNode node : decisionReport.getChildren()) {
			if(node.getAttribute() != null) {
				boolean alreadyReported= false;
				Attribute attr = node.getAttribute();
	            InterviewInstanceIdentifier iii = new InterviewInstanceIdentifier(node.getEntityInstance());
	            for(AttributeInstance inst:aiList) {
	            	if(inst.getAttributeName().equals(attr.getName()) && inst.getEntityInstanceId().equals(iii)) {
	            		alreadyReported = true;
	            		break;
	            	}
	            }
	            if(alreadyReported) {
	            	continue ;
	            }
				// The value is read at this point from the node's own entity instance.
				AttributeInstance inst = new AttributeInstance(iii, node.getAttribute().getName(),node.getAttribute().getValue(node.getEntityInstance()));
				aiList.add(inst);
			}
			// Recursion runs for children without an attribute too, so attributes below
			// intermediate nodes are still collected.
			collectContributingAttributes(node, aiList, visited);
		}
	}
	
	private  AttributeInstance[] populateContributingAttributes(InferencingEvent event){

		
		DecisionReportNode decisionReport = event.getDecisionReport();
		// The direct child count is only a starting capacity; deeper nodes grow the list as
		// needed.
		List<AttributeInstance> aiList = new ArrayList<AttributeInstance>(decisionReport.getChildren().size());
		HashSet<DecisionReportNode> visited = new HashSet<DecisionReportNode>();
		collectContributingAttributes(decisionReport, aiList, visited);
		AttributeInstance[] instances = new AttributeInstance[aiList.size()];
		aiList.toArray(instances);
		return instances;
	}
    
}
