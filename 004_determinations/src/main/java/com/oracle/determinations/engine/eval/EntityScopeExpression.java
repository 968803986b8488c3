/*
 * Resolves a named scope to a single entity instance. evaluate ignores its instance argument,
 * looks the scope id up in the evaluation context and wraps the result in a one-element list. The
 * declared entity type is kept only to answer getTargetEntity. Both chaining methods do nothing,
 * and visitors get enterScope and leaveScope calls instead of relationship calls.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.EntityInstanceCollection;
import com.oracle.determinations.engine.EntityInstanceList;

import java.io.Serializable;

public class EntityScopeExpression implements EntityExpression, Serializable {

	private final String m_ScopeRef;
	private final Entity m_TargetType;

	public EntityScopeExpression(String scopeRef, Entity entityType) {
		m_ScopeRef = scopeRef;
		m_TargetType = entityType;
	}

	@Override
	public EntityInstanceCollection evaluate(EvaluationContext evalContext, EntityInstance instance) {
		// The context throws IllegalStateException if the id is bound nowhere in its chain.
		EntityInstance target = evalContext.getScopeInstance(m_ScopeRef);
		return new EntityInstanceList(target);
	}

	@Override
	public void backwardChain(EvaluationContext evalContext,
		EntityInstance instance, BackwardChainReporter reporter, Relevance expressionRelevance
	) {
		// Scopes don't support backward chain
	}

	@Override
	public void backwardChainTargets(EvaluationContext evalContext,
		EntityInstance instance, BackwardChainReporter reporter, Relevance expressionRelevance,
		EntityInstance[] items, Relevance[] itemRelevance
	) {
		// Scopes don't support backward chain
	}



	@Override
	public void enterRelationship(ExpressionVisitor visitor, Object arg) {
		visitor.enterScope(arg);
	}

	@Override
	public void leaveRelationship(ExpressionVisitor visitor, Object arg) {
		visitor.leaveScope(arg);
	}

	@Override
	public Entity getTargetEntity() {
		return m_TargetType;
	}

	@Override
	public String toString() {
		return "EntityScopeExpression { " + m_ScopeRef + " }";
	}

}
