/*
 * Base class for expressions with exactly two children whose result is computed time slice by time
 * slice. evaluate evaluates the left child, then the right, and hands both values to
 * TemporalEvaluation.evaluateWithSlices with this object as the SliceEvaluator. Backward chaining
 * either chains both children over all time, or evaluates them and lets TemporalEvaluation run the
 * slices with a relevance array. In the second case each child is chained only over the range
 * recorded for it. getTemporalSliceMask defaults to null and can be overridden.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.temporal.TemporalEvaluation;
import com.oracle.determinations.util.datetime.YearMonthDay;

public abstract class SimpleBinaryExpression implements Expression, SliceEvaluator
{
	protected final Expression m_Left;
	protected final Expression m_Right;
	
	public SimpleBinaryExpression(Expression left, Expression right)
	{
		m_Left  = left;
		m_Right = right;
	}
	
	public Object evaluate(EvaluationContext evalContext, EntityInstance instance)
	{
		Object[] values = new Object[2];
		values[0] = m_Left.evaluate(evalContext, instance);
		values[1] = m_Right.evaluate(evalContext, instance);
		
		return TemporalEvaluation.evaluateWithSlices(instance, values, getTemporalSliceMask(), this);
	}
	
	public void backwardChain(EvaluationContext evalContext, EntityInstance instance, BackwardChainReporter reporter, Relevance expressionRelevance)
	{
		// With the ALL flag nothing is evaluated; both children are chained with Relevance.ALWAYS
		// whatever their values.
		if (reporter.getFlags() == BackwardChainFlags.ALL)
		{
			m_Left.backwardChain(evalContext, instance, reporter, Relevance.ALWAYS);
			m_Right.backwardChain(evalContext, instance, reporter, Relevance.ALWAYS);
			return;
		}
		
		Object[] values = new Object[2];
		// One fresh, empty Relevance per child, which evaluateSlice widens for the slices it
		// reports as depending on that child.
		Relevance[] relevance = new Relevance[2];
		
		values[0] = m_Left.evaluate(evalContext, instance);
		relevance[0] = new Relevance();

		values[1] = m_Right.evaluate(evalContext, instance);
		relevance[1] = new Relevance();
		
		TemporalEvaluation.backwardChainWithSlices(instance, expressionRelevance, values, getTemporalSliceMask(), this, relevance);
		
		// A child with no recorded relevance is skipped, unless ALL_WITH_RELEVANCE asks for every
		// child; the child is then chained with its possibly empty range.
		if (relevance[0].hasRelevance() || reporter.getFlags() == BackwardChainFlags.ALL_WITH_RELEVANCE)
			m_Left.backwardChain(evalContext, instance, reporter, relevance[0]);
		if (relevance[1].hasRelevance() || reporter.getFlags() == BackwardChainFlags.ALL_WITH_RELEVANCE)
			m_Right.backwardChain(evalContext, instance, reporter, relevance[1]);
	}
	
	public boolean[] getTemporalSliceMask()
		{ return null; }

	public abstract byte getValueType();

	/**
	 * The evaluate method calls this method once per time slice to compute the value for that slice.
	 */
	public abstract Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate, Object[] params, Relevance[] relevance);
	
	public void acceptChildren(ExpressionVisitor visitor, Object args)
	{
		visitor.visitExpression(m_Left, args);
		visitor.visitExpression(m_Right, args);
	}
	
	public Expression getChild(int idx)
	{
		// Only indices 0 for the left child and 1 for the right are valid.
		if (idx != 0 && idx != 1)
			throw new IndexOutOfBoundsException("index can only be 0 or 1");
		
		return (idx == 0) ? m_Left : m_Right;
	}
}
