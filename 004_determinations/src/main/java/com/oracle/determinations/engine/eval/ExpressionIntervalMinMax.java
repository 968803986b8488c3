/*
 * Finds the maximum or minimum of a time-varying value over a date interval, taking into account a
 * qualifier over the same slices. The slicer walks the interval's sub-ranges for the value and
 * qualifier sub-expressions. A MinMaxEvaluator holding the chosen operation consumes each value
 * and qualifier pair, and it can end the walk early. The result is computed first. Only when a
 * relevance array is passed is the interval walked a second time, so the same evaluator can mark
 * which slices of the value and qualifier were relevant.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.temporal.TemporalSlicer;
import com.oracle.determinations.util.datetime.YearMonthDay;

public final class ExpressionIntervalMinMax
	extends IntervalExpression
{
	public final static byte					MAXIMUM = 1;
	public final static byte					MINIMUM = 2;
	
	private final byte							m_Op;
	
	public ExpressionIntervalMinMax(byte op, Expression startDate, Expression endDate, Expression tv, Expression qualifier)
	{
		super(startDate, endDate, tv, qualifier);
		
		
		m_Op = op;
		
		// Any op other than the two constants is rejected before the date and qualifier types are
		// checked.
		if (m_Op != MAXIMUM && m_Op != MINIMUM) {
			throw(new IllegalArgumentException("IntervalMinMax - operation must be either maximum nor minimum"));
		}

		byte	startType = startDate.getValueType();
		byte	endType = endDate.getValueType();
		
		if ((startType & AttributeType.DATE) == 0) {
			throw(new IllegalArgumentException("Cannot perform ExpressionIntervalMinMax for startDate with type " + AttributeType.toString(startType) + ": " + startDate.toString()));
		}
		if ((endType & AttributeType.DATE) == 0) {
			throw(new IllegalArgumentException("Cannot perform ExpressionIntervalMinMax for endDate with type " + AttributeType.toString(endType) + ": " + endDate.toString()));
		}
		if (qualifier.getValueType() != AttributeType.BOOLEAN) {
			throw(new IllegalArgumentException("Cannot perform ExpressionIntervalMinMax for qualifier with type " + AttributeType.toString(qualifier.getValueType()) + ": " + qualifier.toString()));
		}
	}
	
	@Override
	public byte getValueType() {
		return(m_SubExpressions[2].getValueType());
	}
	
	@Override
	public Object evaluateSliceInterval(EntityInstance instance, YearMonthDay sliceStart, YearMonthDay sliceEnd, YearMonthDay intervalStart, YearMonthDay intervalEnd, Object[] params, Relevance[] relevance)
	{
		MinMaxEvaluator								eval = new MinMaxEvaluator(m_Op);
		// Only positions 2 and 3, the value and qualifier, are flagged true, and these are the
		// only indices read from the slicer below.
		TemporalSlicer								slicer = new TemporalSlicer(params, new boolean[] { false, false, true, true });
		Object										result;
	
		slicer.resetToInterval(intervalStart, intervalEnd);
		while (slicer.next()) {
			// A false return from feedValue ends the walk, and the rest of the interval is not
			// fed.
			if (!eval.feedValue(slicer.getValue(2), slicer.getValue(3))) {
				break;
			}
		}

		result = eval.calculateResult();
		
		if (relevance != null) {
			slicer.resetToInterval(intervalStart, intervalEnd);
			while (slicer.next()) {
				eval.setRelevance(slicer.getValue(2), slicer.getValue(3), slicer.getSliceStart(), slicer.getSliceEnd(), relevance[2], relevance[3]);
			}
		}
		
		return(result);
	}
	
	@Override
	public String toString() {
		return("ExpressionIntervalMinMax { startDate = " + m_SubExpressions[0] + " ; endDate = " + m_SubExpressions[1]  + " ; value = " + m_SubExpressions[2] + " ; qualifier = " + m_SubExpressions[3] + " }");
	}
}
