/*
 * Sums a time-varying value over a date interval, taking into account a qualifier over the same
 * slices. Each slice's value, qualifier and length in days go to a SumEvaluator configured with
 * the rulebase's fast-math setting, which can stop the walk early. If the caller supplies a
 * relevance array, the interval is walked again so the evaluator can mark relevance for the value
 * and qualifier sub-expressions. Only after that is its result read.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.temporal.TemporalSlicer;
import com.oracle.determinations.util.datetime.YearMonthDay;

public final class ExpressionIntervalSum
	extends IntervalExpression
{
	public ExpressionIntervalSum(Expression startDate, Expression endDate, Expression tv, Expression qualifier)
	{
		super(startDate, endDate, tv, qualifier);
		
		byte	startType = startDate.getValueType();
		byte	endType = endDate.getValueType();
		
		if ((startType & AttributeType.DATE) == 0) {
			throw(new IllegalArgumentException("Cannot perform ExpressionIntervalSum for startDate with type " + AttributeType.toString(startType) + ": " + startDate.toString()));
		}
		if ((endType & AttributeType.DATE) == 0) {
			throw(new IllegalArgumentException("Cannot perform ExpressionIntervalSum for endDate with type " + AttributeType.toString(endType) + ": " + endDate.toString()));
		}
		if (tv == null) {
			throw(new NullPointerException("Temporal value for ExpressionIntervalSum must not be null"));
		}
		if (qualifier.getValueType() != AttributeType.BOOLEAN) {
			throw(new IllegalArgumentException("Cannot perform ExpressionIntervalSum for conditionExpr with type " + AttributeType.toString(qualifier.getValueType()) + ": " + qualifier.toString()));
		}
	}
	
	@Override
	public byte getValueType() {
		// The sum takes the value sub-expression's type, so that type code passes through
		// unchanged.
		return(m_SubExpressions[2].getValueType());
	}
	
	@Override
	public Object evaluateSliceInterval(EntityInstance instance, YearMonthDay sliceStart, YearMonthDay sliceEnd, 
										YearMonthDay intervalStart, YearMonthDay intervalEnd, 
										Object[] params, Relevance[] relevance)
	{
		boolean										fastMath = instance.getEntity().getRulebase().isFastMath();
		SumEvaluator								eval = new SumEvaluator(fastMath);
		TemporalSlicer								slicer = new TemporalSlicer(params, new boolean[] { false, false, true, true });
		
		slicer.resetToInterval(intervalStart, intervalEnd);
		while (slicer.next()) {
			// The day count between slice start and end comes from dayDelta and is passed
			// alongside the value, so the evaluator sees how long each value holds.
			int				sliceLength = slicer.getSliceEnd().dayDelta(slicer.getSliceStart());
			
			if (!eval.feedValue(slicer.getValue(2), slicer.getValue(3), sliceLength)) {
				break;
			}
		}
		
		// Relevance entries 2 and 3 are indexed directly, so a non-null array needs at least four
		// elements.
		if (relevance != null) {
			slicer.resetToInterval(intervalStart, intervalEnd);
			while (slicer.next()) {
				eval.setRelevance(slicer.getValue(2), slicer.getValue(3), slicer.getSliceStart(), slicer.getSliceEnd(), relevance[2], relevance[3]);
			}
		}
		
		return(eval.getResult());
	}
	
	@Override
	public String toString() {
		return("ExpressionIntervalSum { startDate = " + m_SubExpressions[0] + " ; endDate = " + m_SubExpressions[1]  + " ; averageParam = " + m_SubExpressions[2] + " ; qualifier = " + m_SubExpressions[3] + " }");
	}
}
