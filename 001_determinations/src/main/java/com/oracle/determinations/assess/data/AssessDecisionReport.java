package com.oracle.determinations.assess.data;

import com.oracle.determinations.assess.AssessConfig;
import com.oracle.determinations.assess.RuleSessionUtils;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.DecisionReportOptions;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.InferencingType;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Session;

import java.util.HashMap;

/**
 * A simpler decision report, the container for all decision report trace entries. Each distinct decision report node
 * is stored once; later occurrences of the same node are added as reference nodes.
 * This report object is generated for relationship and attribute outcomes.
 * 
 */
public final class AssessDecisionReport extends AssessDecisionNodeHolder
{
    /**
     * Style 0 means no report is fetched. Style 2 drops relationship nodes and inferred attribute
     * nodes and never adds reference nodes. Any other style keeps every node and refers back to
     * repeats.
     */
    private final byte style;
    /**
     * Keyed by engine node id, so a node reached along several paths is stored once.
     */
    private final HashMap<Integer, AssessDecisionNode> allNodes = new HashMap<>();

    /**
     * Create a decision report configured by its node style.
     * 
     * @param decisionReport The entry point for the decision report. This is NULL for an empty decision report.
     * @param style How to display the decision report node
     */
    public AssessDecisionReport( DecisionReportNode decisionReport, byte style )
    {
        this.style = style;
        // A null node gives an empty report with no children and null rule tags.
        if (decisionReport != null)
        {
            setRuleTags(decisionReport.getRuleTags());
            this.addChildren(this, decisionReport );
        }
    }
    
    private void addChildren( AssessDecisionNodeHolder parent, DecisionReportNode n )
    {
        AssessDecisionNodeHolder nextParent = parent;
        boolean alreadyProven = false;
        // Under style 2 the relationship node is skipped, but alreadyProven stays false and its
        // children attach to the current parent, which flattens the tree.
        if( n.getRelationship() != null )
        {
            // style 2 leaves relationship nodes out
            if( this.style != OutcomeStyle.BASE_ATTRIBUTES )
            {
                AssessDecisionNode alreadyProveNode = this.allNodes.get( n.getNodeId() );
                alreadyProven = alreadyProveNode != null;
                if( alreadyProven )
                {
                    parent.addChild( new AssessReferenceDecisionNode( alreadyProveNode ) );
                }
                else
                {
                    AssessDecisionNode an = new AssessRelationshipDecisionNode( n );
                    this.allNodes.put( n.getNodeId(), an );
                    parent.addChild( an );
                    nextParent = an;
                }
            }
            
        }
        else if( n.getAttribute() != null )
        {
            // An unknown intermediate attribute counts as inferred here, so style 2 leaves it out
            // as well.
            boolean isInferred = (n.getAttribute().isUnknown( n.getEntityInstance() ) && n.getAttribute().getInferencingType() == InferencingType.INTERMEDIATE_ATTR) || n.getAttribute().isInferred( n.getEntityInstance() );
            if( !isInferred || this.style != OutcomeStyle.BASE_ATTRIBUTES )
            {
                AssessDecisionNode alreadyProveNode = this.allNodes.get( n.getNodeId() );
                alreadyProven = alreadyProveNode != null;
                // Under style 2 a repeated node adds nothing, not even a reference. Being already
                // proven still stops descent below it.
                if( alreadyProven && this.style != OutcomeStyle.BASE_ATTRIBUTES )
                {
                    parent.addChild( new AssessReferenceDecisionNode( alreadyProveNode ) );
                }
                else if( !alreadyProven )
                {
                    AssessDecisionNode an = new AssessAttributeDecisionNode( n );
                    this.allNodes.put( n.getNodeId(), an );
                    parent.addChild( an );
                    nextParent = an;
                }
            }
        }
        
        // A repeated node's subtree is walked only on its first occurrence, so shared subtrees are
        // expanded once.
        if( !n.isLeaf() && !alreadyProven )
        {
            for( DecisionReportNode childNode : n.getChildren() )
            {
               addChildren( nextParent, childNode );
            }
        }
    }

    /**
     * @return The style of decision report to produce based on configuration and if the given outcome is known
     */
    public byte getStyle()
    {
        return this.style;
    }
    
    /**
     * Generate a decision report from the given outcome 
     * @param outcome The outcome to get the decision report details for
     * @param config Assess Config instance.
     * @param session A valid session to interrogate rule data
     * @return A generated decision report, empty if the style for the outcome is 0
     */
    public static AssessDecisionReport generate( AssessOutcome outcome, AssessConfig config, Session session )
    {
        DecisionReportConfig decisionReportConfig = outcome.getDecisionReportConfig();

        final boolean showInvisible = decisionReportConfig.getShowInvisible();
        final boolean showSilent = decisionReportConfig.getShowSilent();

        final boolean resolveRels = decisionReportConfig.getResolveUnknownRels();

        final byte style;
        DecisionReportNode n = null;
        // Throws if the outcome's entity or instance is not in the session.
        EntityInstance inst = outcome.getParent().getIdentifier().getEntityInstance( session );
        DecisionReportOptions opts = DecisionReportOptions.create();
        opts = opts.withSilentInvisible( showSilent, showInvisible );
        opts = opts.withNodeLimit( config.getDecisionReportNodeLimit() );
        if( outcome instanceof AttributeOutcome )
        {
            Attribute attr = RuleSessionUtils.getAttribute( outcome.getId() , outcome.getParent(), session );
            // An unknown outcome uses the unknown-outcome style and may request hypothetical
            // instances to resolve relationships. A known outcome uses the known-outcome style.
            if( attr.isUnknown( inst ) )
            {
                style = decisionReportConfig.getUnknownOutcomeStyle();
                opts = opts.withHypothetical( resolveRels );
            }
            else
            {
                style = decisionReportConfig.getKnownOutcomeStyle();
            }
            // Style 0 skips the engine call, leaving n null and the report empty.
            if( style != OutcomeStyle.VALUE_ONLY )
            {
                n = attr.getDecisionReport(inst, opts);
            }
        }
        else
        {
            // Any outcome that is not an AttributeOutcome is treated as a relationship outcome.
            Relationship rel = RuleSessionUtils.getRelationship( session, outcome.getParent().getIdentifier().getEntityId(), outcome.getId() );
            if( !rel.isKnown( inst ) )
            {
                style = decisionReportConfig.getUnknownOutcomeStyle();
                opts = opts.withHypothetical( resolveRels );
            }
            else
            {
                style = decisionReportConfig.getKnownOutcomeStyle();
            }
            if( style != OutcomeStyle.VALUE_ONLY )
            {
                n = rel.getDecisionReport(inst, opts);
            }
        }
        return new AssessDecisionReport( n, style );
    }
}
