/*
 * Contract for expressions whose result is a collection of entity instances. evaluate computes
 * that collection for a context instance. backwardChain and backwardChainTargets report the
 * result's dependencies to a BackwardChainReporter. enterRelationship and leaveRelationship let an
 * ExpressionVisitor walk the relationships involved, and getTargetEntity names the entity of the
 * resulting instances.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.EntityInstanceCollection;

public interface EntityExpression {

	public EntityInstanceCollection evaluate( EvaluationContext ctx, EntityInstance contextInstance );

	public void backwardChain( EvaluationContext ctx, EntityInstance contextInstance
	                         , BackwardChainReporter reporter
	                         , Relevance expressionRelevance );

	/**
	 * Variant that also receives result items with a parallel array of per-item relevance;
	 * EntityForExpression, for one, merges those relevances into a single value before chaining.
	 */
	public void backwardChainTargets( EvaluationContext ctx
	                                , EntityInstance contextInstance
	                                , BackwardChainReporter reporter
	                                , Relevance expressionRelevance
	                                , EntityInstance[] resultItems
	                                , Relevance[] resultItemsRelevance);

	public void enterRelationship(ExpressionVisitor visitor, Object context);
	public void leaveRelationship(ExpressionVisitor visitor, Object context);

	Entity getTargetEntity();

}
