package com.oracle.determinations.assess.data;

/**
 * Assess reference decision node, representing an existing node in a decision report.
 */
public final class AssessReferenceDecisionNode
        extends AssessDecisionNode
{
    private AssessDecisionNode refNode;

    /* package-private constructor */
    AssessReferenceDecisionNode(AssessDecisionNode assessNode)
    {
        // Copies the identity, instance, hypothetical and inferred flags, relevance range and rule
        // tags of the referenced node, so both nodes match on everything but text. For id "x" the
        // text becomes "See above: x".
        super(assessNode.getId(),
                "See above: " + assessNode.getId(),
                assessNode.getInstance(),
                assessNode.isHypotheticalInstance(),
                assessNode.isInferred(),
                assessNode.getRelevanceStart(),
                assessNode.getRelevanceEnd(),
                assessNode.getRuleTags());

        // Kept so callers can reach the full node that this short reference stands for.
        refNode = assessNode;

    }

    /**
     * Returns the referenced {@link AssessDecisionNode decision node}.
     *
     * @return the referenced decision node.
     */
    public AssessDecisionNode getReferencedNode()
    {
        return refNode;
    }
}
