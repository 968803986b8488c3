package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.RelationshipTarget;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A dirty tree allows finding rules affected by a change of value in the data.
 *
 * Every branch of the tree corresponds to a relationship followed from the previous level of the tree;
 * the rules stored at a level are dirtied in the instances reached through that chain of relationships.
 */
final class RuleDirtyTree implements Serializable
{
    private static final long serialVersionUID = 7149369871072234132L;

    private final Set<AbstractRule> m_RulesToDirty = new HashSet<AbstractRule>();
    private final Map<Relationship,RuleDirtyTree> m_Branches = new HashMap<Relationship, RuleDirtyTree>();

    /**
     * Stays 0 until recalculateMinimumRuleLinearIndex runs. At 0 the first-think-step shortcut
     * never skips for a non-negative think step index.
     */
    private int m_MinimumRuleLinearIndex = 0;

    void addDirtyRule( AbstractRule rule, List<Relationship> relationshipChain ){
        addDirtyRule( rule, relationshipChain, 0);
    }

    private void addDirtyRule(AbstractRule rule, List<Relationship> relationshipChain, int index) {
        if( index == relationshipChain.size() )
            m_RulesToDirty.add( rule );
        else {
            Relationship rel = relationshipChain.get( index );
            RuleDirtyTree branch = followBranch(rel);
            branch.addDirtyRule(rule, relationshipChain, index + 1);
        }
    }

    private RuleDirtyTree followBranch( Relationship relationship )
    {
        RuleDirtyTree branch = m_Branches.get( relationship );
        if( branch == null ){
            branch = new RuleDirtyTree();
            m_Branches.put( relationship, branch );
        }
        return branch;
    }

    /**
     * Call after linear indexes are assigned. Returns the lowest rule index in this subtree and
     * caches it on every node visited.
     */
    int recalculateMinimumRuleLinearIndex()
    {
        // 100*10000 = 1,000,000 acts as infinity, so a node with no rules and no branches reports
        // it.
        int minimumLinearIndex = 100*10000; // bigger than any possible rule linear index
        for( Map.Entry<Relationship,RuleDirtyTree> entry : m_Branches.entrySet() )
        {
            int branchLinearIndex = entry.getValue().recalculateMinimumRuleLinearIndex();
            minimumLinearIndex = Math.min(minimumLinearIndex, branchLinearIndex);
        }

        for( AbstractRule rule : m_RulesToDirty ){
            minimumLinearIndex = Math.min( minimumLinearIndex, rule.getLinearIndex() );
        }

        m_MinimumRuleLinearIndex = minimumLinearIndex;

        return minimumLinearIndex;
    }

    /**
     * Dirty affected rules in the given entity instance that are lower in linear order than our current think step
     * @param instance the entity instance whose rules may be affected by our data change
     */
    void dirtyAffectedRules(EntityInstance instance)
    {
        Session session = instance.getSession();
        // In the first think step, rules whose linear index lies above the current step have not
        // run yet, so dirtying them is skipped.
        if( session.isFirstThinkStep() && m_MinimumRuleLinearIndex > session.getThinkStepLinearIndex() ){
            return;
        }
        Set<EntityInstance> instances = new HashSet<EntityInstance>();
        instances.add( instance );
        dirtyAffectedRules( instances );
    }

    /**
     * Rules at this level are dirtied in the given instances. Each branch then moves to the
     * instances reached over its relationship and recurses.
     */
    void dirtyAffectedRules( Set<EntityInstance> instances )
    {
        for( AbstractRule rule : m_RulesToDirty ){
            for( EntityInstance instance : instances ){
                instance.markDirtyImmediate( rule );
            }
        }

        for( Relationship rel : m_Branches.keySet() )
        {
            // A set, so an instance reached from several sources is dirtied only once per rule.
            Set<EntityInstance> targets = new HashSet<EntityInstance>();
            for( EntityInstance instance : instances ){
                for( RelationshipTarget target : rel.getPossibleTargets(instance,false) ){
                    targets.add(target.instance);
                }
            }
            // The branch always exists here because the key comes from m_Branches, so nothing is
            // created.
            followBranch(rel).dirtyAffectedRules(targets);
        }
    }
}
