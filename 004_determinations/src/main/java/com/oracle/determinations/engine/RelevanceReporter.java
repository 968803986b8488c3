/*
 * Records, while backward chaining runs, which attributes, relationships and relationship items
 * were reached, filing each under its entity and then its entity instance in the RelevanceReport
 * given at construction. Every enter or mark callback looks up or creates the entity entry and
 * then the instance entry before recording the item. Each enter callback reports whether the item
 * was new. The remaining callbacks do nothing.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainFlags;
import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.ExpressionMarker;
import com.oracle.determinations.engine.eval.Relevance;

/**
 * Relevance reporter: marks objects referenced in rules with EntityRelevance information
 */
final class RelevanceReporter implements BackwardChainReporter
{
    /**
     * Report filled in place by every recording callback; the caller keeps its own reference and
     * reads the results from it after chaining ends.
     */
    private RelevanceReport relevantData;

    public RelevanceReporter( RelevanceReport relevantData ) {
        this.relevantData = relevantData;
    }

    @Override
    public BackwardChainFlags getFlags() {
        // Tells the backward chainer that this reporter collects relevance.
        return BackwardChainFlags.RELEVANT;
    }

    /**
     * Failures, leave callbacks, rule tags, chain start and end, and expression boundaries carry
     * nothing this reporter records, so these overrides are left empty.
     */
    @Override
    public void markExpressionFailure(EntityInstance domain) {
    }

    @Override
    public boolean enterAttributeInstance(EntityInstance domain, Attribute attr, boolean silent, boolean invisible, Relevance relevance, RuleTagCollection ruleTags){
        // Entity and instance entries are created on first touch, so an instance appears in the
        // report as soon as any of its attributes is reached.
        EntityRelevance relevantEntity = relevantData.getOrCreateEntity(domain.getEntity());
        EntityInstanceRelevance relevantEntityInstance = relevantEntity.getOrCreateInstance(domain);
        // Returns false when the attribute was already recorded for this instance, so the caller
        // learns it has seen this item before; only the first visit returns true.
        if( relevantEntityInstance.isAttributeRelevant(attr) )
            return false;
        relevantEntityInstance.setAttributeRelevant(attr);
        return true;
    }

    @Override
    public void leaveAttributeInstance(EntityInstance domain, Attribute attr, boolean silent, boolean invisible) {
    }

    @Override
    public void markAttributeInstance(EntityInstance domain, Attribute attr, boolean exists, Relevance relevance, RuleTagCollection ruleTags) {
        // Unlike the enter callbacks, mark callbacks record without first testing whether the item
        // is already present, and return nothing.
        EntityRelevance relevantEntity = relevantData.getOrCreateEntity(domain.getEntity());
        EntityInstanceRelevance relevantEntityInstance = relevantEntity.getOrCreateInstance(domain);
        relevantEntityInstance.setAttributeRelevant(attr);
    }

    @Override
    public void markRelationshipInstance(EntityInstance domain, Relationship rel, boolean exists, Relevance relevance, RuleTagCollection ruleTags) {
        EntityRelevance relevantEntity = relevantData.getOrCreateEntity(domain.getEntity());
        EntityInstanceRelevance relevantEntityInstance = relevantEntity.getOrCreateInstance(domain);
        relevantEntityInstance.setRelationshipRelevant(rel);
    }

    @Override
    public boolean enterRelationshipInstance(EntityInstance domain, Relationship rel, boolean exists, boolean withSilentTargets, Relevance relevance, RuleTagCollection ruleTags){
        // Same first-visit test as for attributes, keyed on the relationship within this instance.
        EntityRelevance relevantEntity = relevantData.getOrCreateEntity(domain.getEntity());
        EntityInstanceRelevance relevantEntityInstance = relevantEntity.getOrCreateInstance(domain);
        if( relevantEntityInstance.isRelationshipRelevant(rel) )
            return false;
        relevantEntityInstance.setRelationshipRelevant(rel);
        return true;
    }

    @Override
    public void leaveRelationshipInstance(EntityInstance domain, Relationship rel, boolean exists, boolean withSilentTargets) {
    }
    
    @Override
    public void mergRuleTags(RuleTagCollection ruleTags) {
    }

    @Override
    public void startBackwardChain(EntityInstance domain){
    }

    @Override
    public void endBackwardChain(){
    }

    @Override
    public boolean enterRelationshipInstanceItem(EntityInstance domain, EntityInstance item, Relationship rel, boolean exists, boolean withSilentTargets, Relevance relevance) {
        // Keyed on both the relationship and the target item, so each target of the same
        // relationship is tracked separately: the first visit to item X through relationship R
        // returns true, and a second visit returns false.
        EntityInstanceRelevance relevantEntityInstance = relevantData.getOrCreateEntity(domain.getEntity()).getOrCreateInstance(domain);
        if (relevantEntityInstance.isRelationshipItemRelevant(rel,item))
            return false;
        relevantEntityInstance.setRelationshipItemRelevant(rel, item);
        return true;
    }

    @Override
    public void leaveRelationshipInstanceItem(EntityInstance domain, EntityInstance item, Relationship rel, boolean exists, boolean withSilentTargets) {
    }

    @Override
    public void enterExpression( ExpressionMarker expr, EntityInstance domain, EvaluationContext evalContext, Relevance relevance ) {
    }

    @Override
    public void leaveExpression() {
    }

    @Override
    public void enterTaggedExpression( RuleTagCollection ruleTags ) {
    }

    @Override
    public void leaveTaggedExpression() {
    }
}
