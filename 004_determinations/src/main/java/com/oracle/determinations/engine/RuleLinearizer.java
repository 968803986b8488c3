/*
 * Orders rules so that each rule comes after the rules concluding the objects it uses. Rules are
 * added first, and each is indexed under the attributes, relationships and entities it proves.
 * linearize then links each rule to those concluders and repeatedly emits rules with no unresolved
 * prerequisites, assigning increasing linear indexes. When no rule can be emitted, it takes the
 * smallest set of mutually reachable rules, emits it between LOOP_START and LOOP_END in
 * depth-first order, and continues. linearize consumes the pool, so it is meant to run once after
 * all addRule calls.
 */
package com.oracle.determinations.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

final class RuleLinearizer
{
    /**
     * Rules not yet emitted. A LinkedList makes removal through the iterator cheap during each
     * pass.
     */
    private final List<RuleDependencyItem> m_RulePool = new LinkedList<RuleDependencyItem>();
    /**
     * Maps each proved object to the items of every rule concluding it.
     */
    private final Map<Object, List<RuleDependencyItem>> m_ConcludingRules = new HashMap<Object,List<RuleDependencyItem>>();

    private static final class RuleDependencyItem
    {
        private final AbstractRule m_Rule;
        /**
         * Prerequisites: rules concluding something this rule uses. The item can be emitted once
         * this list is empty.
         */
        private final List<RuleDependencyItem> m_DependingRules = new LinkedList<RuleDependencyItem>();
        /**
         * Reverse links: rules that list this one as a prerequisite, used to unlink it once it is
         * emitted.
         */
        private final List<RuleDependencyItem> m_DependentRules = new LinkedList<RuleDependencyItem>();

        RuleDependencyItem( AbstractRule rule ){
            m_Rule = rule;
        }

        AbstractRule getRule() {
            return m_Rule;
        }

        void addDependingRule(RuleDependencyItem rule){
            m_DependingRules.add(rule);
        }

        void removeDependingRule(RuleDependencyItem rule){
            m_DependingRules.remove(rule);
        }

        boolean hasNoDependingRules(){
            return m_DependingRules.isEmpty();
        }

        void addDependentRule(RuleDependencyItem rule){
            m_DependentRules.add(rule);
        }

        List<RuleDependencyItem> getDependentRules() {
            return m_DependentRules;
        }

        List<RuleDependencyItem> getDependingRules() {
            return m_DependingRules;
        }

        @Override
        public String toString(){
            return "RuleDependencyItem { rule = "+ m_Rule +" ; number of dependent rules = "+ m_DependentRules.size() +
                    " ; number of depending rules = "+ m_DependingRules.size() +" }";
        }
    }

    /**
     * Call for every rule before linearize, since dependencies are resolved only against rules
     * already indexed here.
     */
    void addRule(AbstractRule rule){
        RuleDependencyItem dep = new RuleDependencyItem( rule );
        for( Object provedObj : rule.getProvedObjects() ){
            if( provedObj instanceof Attribute || provedObj instanceof Relationship || provedObj instanceof Entity  ){
                List<RuleDependencyItem> dependentItems = m_ConcludingRules.get( provedObj );
                if( dependentItems == null ){
                    dependentItems = new ArrayList<RuleDependencyItem>();
                    m_ConcludingRules.put(provedObj, dependentItems);
                }
                dependentItems.add(dep);
            }
            else {
                // Only attributes, relationships and entities can be proved. Any other proved
                // object rejects the whole rule before it joins the pool.
                throw new IllegalArgumentException("rule proves an unknown object type");
            }
        }
        m_RulePool.add( dep );
    }

    // returns false if the loop can't get smaller than smallestLoop
    private boolean buildLoop( List<RuleDependencyItem> loop, RuleDependencyItem item, List<RuleDependencyItem> smallestLoop ){
        // An item already collected is not expanded again, so cycles end here and count as
        // success.
        if( loop.contains(item) ){
            return true;
        }
        loop.add(item);

        // Gives up once the set reaches the size of the smallest known one. With a best of 3,
        // adding the third item makes the size 3, so this candidate is dropped.
        if( smallestLoop!=null && loop.size() >= smallestLoop.size() ){ // optimization : avoid creating a loop bigger than the smallest known one
            return false;
        }

        // Follows prerequisites depth-first, so the set grows to everything reachable from the
        // starting item.
        for( RuleDependencyItem r : item.getDependingRules() ){
            if( ! buildLoop(loop,r,smallestLoop) ){
                return false;
            }
        }

        return true;
    }

    /**
     * Tries every pooled item as a start and keeps the smallest reachable set. It returns null
     * only when buildLoop never succeeds.
     */
    private List<RuleDependencyItem> findSmallestLoop(){
        List<RuleDependencyItem> smallestLoop = null;
        for( RuleDependencyItem item : m_RulePool ){
            List<RuleDependencyItem> loop = new ArrayList<RuleDependencyItem>();
            if( buildLoop(loop,item,smallestLoop) ) {
                if (smallestLoop == null || loop.size() < smallestLoop.size()) {
                    smallestLoop = loop;
                }
            }
        }
        return smallestLoop;
    }

    private void unlinkFromDependents( RuleDependencyItem item ){
        for( RuleDependencyItem dependentItem : item.getDependentRules() ){
            // Removes one occurrence of the item from each dependent's prerequisites. A
            // prerequisite listed twice also appears twice among the dependents, so both entries
            // are removed.
            dependentItem.removeDependingRule(item);
        }
    }

    List<Object> linearize(){
        List<Object> results = new ArrayList<Object>();

        int linearIndex = 0;

        // compute rule dependencies
        for( RuleDependencyItem item : m_RulePool ){
            AbstractRule rule = item.getRule();
            List<Object> dependencies = new ArrayList<Object>( rule.getDependentObjects() );
            // The rule's own entity counts as a dependency, so rules proving an entity come before
            // the rules on that entity.
            dependencies.add( rule.getEntity() );
            addReferencedItems( item, dependencies ); // add RuleDependencyItems in the DependingRules part of the matching RuleDependencyItems in the m_ConcludingRules and add those RuleDependencyItems to the DependantRules of item
        }

        // order rules whose dependencies are resolved
        while( ! m_RulePool.isEmpty() )
        {
            boolean bAnyChanges = false;
            for( Iterator<RuleDependencyItem> iter = m_RulePool.iterator(); iter.hasNext(); ) {
                RuleDependencyItem item = iter.next();
                // Emitting an item unlinks it at once, so a later item in the same pass can
                // already be freed by an earlier one.
                if (item.hasNoDependingRules()) {
                    AbstractRule rule = item.getRule();
                    rule.setLinearIndex( linearIndex );
                    linearIndex ++;
                    results.add( rule );
                    iter.remove();
                    bAnyChanges = true;
                    unlinkFromDependents(item);
                }
            }

            // A full pass emitted nothing, so every remaining rule waits on another. A rule that
            // uses what it proves also ends up here.
            if( ! bAnyChanges )
            {
                List<RuleDependencyItem> loop = findSmallestLoop();

                m_RulePool.removeAll( loop );

                results.add( LOOP_START );

                // loop 'resolution' : simple depth first resolution algorithm
                // this is done by building a stack composed of the most far dependent rule.
                List<RuleDependencyItem> loopStack = new ArrayList<RuleDependencyItem>();

                while( ! loop.isEmpty() )
                {
                    // The start item is unlinked first, so edges pointing back to it no longer
                    // block the depth-first walk.
                    RuleDependencyItem startItem = loop.remove(0);

                    unlinkFromDependents(startItem);

                    loopStack.add( startItem );
                    while( ! loopStack.isEmpty() ){
                        RuleDependencyItem item = loopStack.get(loopStack.size()-1);
                        if( item.hasNoDependingRules() )
                        {
                            AbstractRule rule = item.getRule();
                            // Rules resolved inside one loop all share the current linear index.
                            rule.setLinearIndex( linearIndex );
                            results.add( rule );
                            loopStack.remove( loopStack.size()-1 ); // pop
                        }
                        else // it has depending rules -> push
                        {
                            RuleDependencyItem dep = item.getDependingRules().get(0);
                            loopStack.add( dep ); // push

                            // Unlinking the pushed item before it is resolved breaks the cycle:
                            // its dependent, now below it on the stack, no longer lists it.
                            unlinkFromDependents(dep);

                            // The smallest set holds everything reachable through prerequisites,
                            // so each pushed item must still be in it.
                            if( ! loop.remove( dep ) ){
                                throw new IllegalStateException("dependencies should be included in the loop");
                            }
                        }
                    }
                }
                results.add( LOOP_END );
                // A single step after the whole loop gives the next rule an index above every rule
                // in the loop.
                linearIndex++; // move by one unit to ensure we won't conflict with the next rule
            }
        }

        return results;
    }

    /**
     * Each match is linked in both directions. A rule that references two objects proved by the
     * same rule gets that rule twice, and the reverse list gets two matching entries.
     */
    private void addReferencedItems(RuleDependencyItem item, Collection<Object> refItems){
        for( Object reference : refItems ){
            List<RuleDependencyItem> usedRules = m_ConcludingRules.get(reference);
            if( usedRules == null ){
                continue;
            }

            for( int idx=0; idx < usedRules.size(); idx++ )
            {
                RuleDependencyItem usedRule = usedRules.get(idx);
                usedRule.addDependentRule(item);
                item.addDependingRule(usedRule);
            }
        }
    }

    @Override
    public String toString(){
        return "RuleLinearizer { rule pool size = "+ m_RulePool.size() +" ; concluding rules size = "+ m_ConcludingRules.size() +" }";
    }

    /**
     * Marker objects placed in the linearize result around each loop's rules.
     */
    public static final Object LOOP_START = "begin loop";
    public static final Object LOOP_END = "end loop";
}
