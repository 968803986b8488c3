/*
 * Evaluates a three-operand conditional: sub-expression 0 is the condition, and 1 and 2 are the
 * values for true and false. The constructor rejects incompatible branch types and a non-boolean
 * condition up front. When the condition is a plain boolean, evaluate computes only the chosen
 * branch. When the condition varies over time, it evaluates both branches and hands them to
 * TemporalEvaluation along with this expression; evaluateSlice then decides each period using the
 * same condition/true/false parameter layout.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.temporal.TemporalEvaluation;
import com.oracle.determinations.util.datetime.YearMonthDay;

public class ExpressionIf extends SimpleExpression {
	/**
	 * If this is false, and the condition variable is uncertain, the result of the expression is itself uncertain.
	 * If true, we make the expression unknown when the condition variable is uncertain.
	 */
	protected final boolean m_UnknownWhenUncertainCondition;

	/**
	 * Defaults to returning uncertain, not unknown, when the condition is uncertain.
	 */
	public ExpressionIf(Expression conditionExpr, Expression trueExpr, Expression falseExpr) {
		this(conditionExpr, trueExpr, falseExpr, false);
	}

	public ExpressionIf(Expression conditionExpr, Expression trueExpr, Expression falseExpr,
	                  boolean unknownWhenUncertainCondition) {
		super(conditionExpr, trueExpr, falseExpr);
		m_UnknownWhenUncertainCondition = unknownWhenUncertainCondition;

		if (!AttributeType.isCompatible(trueExpr.getValueType(), falseExpr.getValueType())) {
			throw new IllegalArgumentException("Incompatible values for if().  " + AttributeType.toString(trueExpr.getValueType()) +
					" is incompatible with " + AttributeType.toString(falseExpr.getValueType()));
		}
		// type 1 is boolean
		if (!AttributeType.isCompatible((byte) 1, conditionExpr.getValueType())) {
			throw new IllegalArgumentException("Condition for if() must be boolean.");
		}
	}

	/**
	 * Uses the true branch's type unless it is UNCERTAIN, in which case the false branch's type is
	 * taken; for example, if(c, uncertain, 5) reports the false branch's number type.
	 */
	public byte getValueType() {
		final byte trueType = m_SubExpressions[1].getValueType();
		return (trueType != AttributeType.UNCERTAIN) ? trueType : m_SubExpressions[2].getValueType();
	}

	public Object evaluate (EvaluationContext evalContext, EntityInstance instance) {
		final Object v = m_SubExpressions[0].evaluate(evalContext, instance);
		// Compares by identity against the shared Boolean constants, so only the selected branch
		// is evaluated on this path.
		if (Boolean.TRUE == v) {
			return m_SubExpressions[1].evaluate(evalContext, instance);
		}
		else if (Boolean.FALSE == v) {
			return m_SubExpressions[2].evaluate(evalContext, instance);
		}
		else if (v instanceof TemporalValue) {
			// Both branches are evaluated eagerly because different periods of a time-varying
			// condition may select different branches.
			final Object[] params = {v, m_SubExpressions[1].evaluate(evalContext, instance),
			   m_SubExpressions[2].evaluate(evalContext, instance)};
			return TemporalEvaluation.evaluateWithSlices(instance, params, null, this);
		}
		else if (v == Uncertain.INSTANCE) {
			// Neither branch is evaluated when the condition is uncertain; the flag chooses
			// between unknown (null) and uncertain.
			return (m_UnknownWhenUncertainCondition) ? null : Uncertain.INSTANCE;
		}
		else if (v == null) {
			return null;
		}

		throw new IllegalStateException("Condition returned something other than true/false/uncertain/unknown");
	}

	public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate , Object[] params, Relevance[] relevance) {
		final Object cond = params[0];
		// The condition counts as relevant for every slice; a branch is marked relevant only when
		// it is the one returned.
		Relevance.setRelevance(relevance, 0, startDate, endDate);
		if (Boolean.TRUE.equals(cond)) {
			Relevance.setRelevance(relevance, 1, startDate, endDate);
			return params[1];
		}
		else if (Boolean.FALSE.equals(cond)) {
			Relevance.setRelevance(relevance, 2, startDate, endDate);
			return params[2];
		}
		else if (Uncertain.INSTANCE == cond) {
			// Only the condition was marked relevant, since neither branch is consulted for an
			// uncertain condition.
			if (m_UnknownWhenUncertainCondition)
				return null;
			else
				return Uncertain.INSTANCE;
		}
		else {
			// An unknown condition marks both branches relevant before returning unknown.
			Relevance.setRelevance(relevance, 1, startDate, endDate);
			Relevance.setRelevance(relevance, 2, startDate, endDate);
			return null;
		}
	}

	public String toString() {
		return "ExpressionIf { condition = " + m_SubExpressions[0] + ", trueValue = " +
				m_SubExpressions[1] + ", falseValue = " + m_SubExpressions[2] +
				" }";
	}

}
