/*
 * Wraps a child expression and tags it with a marker id and a condition flag. Evaluation, value
 * type and child visiting are all passed on to that child.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;

public final class ExpressionMarker
	implements Expression
{
	private final String		m_MarkerId;
	private final Expression	m_Child;
	private final boolean		m_IsCondition;
	
	public ExpressionMarker(Expression child, String markerId, boolean isCondition) {
		m_Child = child;
		m_MarkerId = markerId;
		m_IsCondition = isCondition;
	}

	@Override
	public Object evaluate(EvaluationContext evalContext, EntityInstance instance) {
		return(m_Child.evaluate(evalContext, instance));
	}

	@Override
	public void backwardChain(EvaluationContext evalContext, EntityInstance instance, BackwardChainReporter reporter, Relevance expressionRelevance) {
		// Child backward chaining runs between enterExpression and leaveExpression, so the
		// reporter attributes it to this marker, and the leave call must follow the child.
		reporter.enterExpression(this, instance, evalContext, expressionRelevance);
		m_Child.backwardChain(evalContext, instance, reporter, expressionRelevance);
		reporter.leaveExpression();
	}

	@Override
	public void acceptChildren(ExpressionVisitor visitor, Object arg) {
		visitor.visitExpression(m_Child, arg);
	}

	@Override
	public byte getValueType() {
		return m_Child.getValueType();
	}
	
	public String getMarkerId() {
		return(m_MarkerId);
	}
	
	public boolean isCondition() {
		return(m_IsCondition);
	}
}
