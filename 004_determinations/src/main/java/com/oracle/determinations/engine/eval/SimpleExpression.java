/*
 * Base class for expressions over any number of sub-expressions, including none, whose result is
 * computed time slice by time slice. The one-, two- and three-child constructors all build an
 * array and delegate to the array constructor, which rejects null entries. evaluate collects the
 * child values in array order and hands them to TemporalEvaluation.evaluateWithSlices, which calls
 * evaluateSlice per slice. Backward chaining either chains every child over all time, or records
 * per-child relevance through the slices and chains each child over its own range.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.temporal.TemporalEvaluation;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * Superclass for Expressions which can be evaluated for each time slice of their sub-Expressions.
 */
public abstract class SimpleExpression implements Expression, SliceEvaluator
{
	protected final Expression[] m_SubExpressions;
	
	/**
	 * A shared empty array used by the no-argument constructor; being empty, it has no contents to
	 * change.
	 */
	private static Expression[] EMPTY_EXPRESSIONS = new Expression[0];
	
	public SimpleExpression()
		{ this(EMPTY_EXPRESSIONS); }
	
	public SimpleExpression(Expression subExpression)
		{ this(new Expression[] { subExpression }); }
	
	public SimpleExpression(Expression subExpression1, Expression subExpression2)
		{ this(new Expression[] { subExpression1, subExpression2 }); }

	public SimpleExpression(Expression subExpression1, Expression subExpression2, Expression subExpression3)
		{ this(new Expression[] { subExpression1, subExpression2, subExpression3 }); }

	public SimpleExpression(Expression[] subExpressions)
	{
		// The array is stored as given rather than copied, and getChildren returns this same
		// array.
		m_SubExpressions = subExpressions;
		
		// A null entry throws with its position; for example, a null second child gives
		// "Subexpression 1 cannot be null".
		for (int i = 0; i < subExpressions.length; ++i)
		{
			if (subExpressions[i] == null)
				throw new NullPointerException("Subexpression " + i + " cannot be null");
		}
	}
	
	public Object evaluate(EvaluationContext evalContext, EntityInstance instance)
	{
		// Without sub-expressions there is a single slice covering all time.
		if (m_SubExpressions.length == 0)
			return evaluateSlice(instance, YearMonthDay.EARLIEST, YearMonthDay.LATEST, new Object[0], null);
		
		Object[] values = new Object[m_SubExpressions.length];
		for (int i = 0; i < m_SubExpressions.length; ++i)
			values[i] = m_SubExpressions[i].evaluate(evalContext, instance);
		
		return TemporalEvaluation.evaluateWithSlices(instance, values, getTemporalSliceMask(), this);
	}

	public void backwardChain(EvaluationContext evalContext, EntityInstance instance, BackwardChainReporter reporter, Relevance expressionRelevance)
	{
		// With no children there is nothing to chain.
		if (m_SubExpressions.length == 0)
			return;
		
		if (reporter.getFlags() == BackwardChainFlags.ALL)
		{
			for (int i = 0; i < m_SubExpressions.length; ++i)
				m_SubExpressions[i].backwardChain(evalContext, instance, reporter, Relevance.ALWAYS);
			
			return;
		}
		
		Object[] values = new Object[m_SubExpressions.length];
		Relevance[] relevance = new Relevance[m_SubExpressions.length];
		for (int i = 0; i < m_SubExpressions.length; ++i)
		{
			values[i] = m_SubExpressions[i].evaluate(evalContext, instance);
			relevance[i] = new Relevance();
		}
		
		// TemporalEvaluation drives evaluateSlice over the slices with this relevance array, so
		// each child's entry can be widened.
		TemporalEvaluation.backwardChainWithSlices(instance, expressionRelevance, values, getTemporalSliceMask(), this, relevance);
		
		for (int i = 0; i < m_SubExpressions.length; ++i)
		{
			// The same rule as the binary case: a child is skipped unless it has a range or
			// ALL_WITH_RELEVANCE asks for every child.
			if (relevance[i].hasRelevance() || reporter.getFlags() == BackwardChainFlags.ALL_WITH_RELEVANCE)
				m_SubExpressions[i].backwardChain(evalContext, instance, reporter, relevance[i]);
		}
	}
	
	public boolean[] getTemporalSliceMask()
		{ return null; }

	/**
	 * Returns the internal array itself, so changes made through it affect this expression.
	 */
	public Expression[] getChildren()
		{ return m_SubExpressions; }
	
	public abstract byte getValueType();

	/**
	 * The evaluate method calls this method once per time slice to compute the value for that slice.
	 */
	public abstract Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate, Object[] params, Relevance[] relevance);
	
	public void acceptChildren(ExpressionVisitor visitor, Object args)
	{
		for (int i = 0; i < m_SubExpressions.length; ++i)
			visitor.visitExpression(m_SubExpressions[i], args);
	}
	
}
