package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.temporal.TemporalSlicer;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.HashSet;
import java.util.Set;

/**
 * Counts the distinct values of the value expression over slices of the interval where the
 * condition holds. The result is a double, Uncertain, or null when unknown.
 */
public final class ExpressionIntervalCountDistinct
	extends IntervalExpression
{
	/**
	 * Type checks run at construction, so a badly typed argument fails when the rule is built
	 * rather than during evaluation.
	 */
	public ExpressionIntervalCountDistinct(Expression startDate, Expression endDate, Expression countValue, Expression conditionExpr)
	{
		super(startDate, endDate, countValue, conditionExpr);
		
		byte	startType = startDate.getValueType();
		byte	endType = endDate.getValueType();
		
		if ((startType & AttributeType.DATE) == 0) {
			throw(new IllegalArgumentException("Cannot perform ExpressionIntervalCountDistinct for startDate with type " + AttributeType.toString(startType) + ": " + startDate.toString()));
		}
		if ((endType & AttributeType.DATE) == 0) {
			throw(new IllegalArgumentException("Cannot perform ExpressionIntervalCountDistinct for endDate with type " + AttributeType.toString(endType) + ": " + endDate.toString()));
		}
		if (conditionExpr.getValueType() != AttributeType.BOOLEAN) {
			throw(new IllegalArgumentException("Cannot perform ExpressionIntervalCountDistinct for conditionExpr with type " + AttributeType.toString(conditionExpr.getValueType()) + ": " + conditionExpr.toString()));
		}
	}

	@Override
	public Object evaluateSliceInterval(EntityInstance instance, YearMonthDay sliceStart, YearMonthDay sliceEnd, 
									    YearMonthDay intervalStart, YearMonthDay intervalEnd, 
									    Object[] params, Relevance[] relevance) 
	{
		// Equal start and end leave nothing to count, so the result is 0.0 before any slicing.
		if (intervalStart.equals(intervalEnd)) {
			return 0.0;
		}
		
		// Only params 2 (value) and 3 (condition) are read per slice; the flags mark those two.
		TemporalSlicer					slicer = new TemporalSlicer(params, new boolean[] { false, false, true, true });
		boolean							uncertain = false;
		// Values are distinct by equals and hashCode, so 5.0 on three true slices counts once.
		// Null values are never added.
		Set<Object>						distinctValues = new HashSet<Object>();
		
		// 1st - go through whole interval and look out for dependencies which might influence our result
		//			1 - if fragment which we're looking at has a true or uncertain condition and an
		//			   uncertain value. Result is uncertain.
		//			2 - if fragment which we're looking at has true condition put value into distinctValues
		slicer.resetToInterval(intervalStart, intervalEnd);
		while (slicer.next()) {
			Object	val = slicer.getValue(2);
			Object	qual = slicer.getValue(3);
			
			if ((qual == Boolean.TRUE || qual == Uncertain.INSTANCE) && val == Uncertain.INSTANCE)  {
				// Without a relevance array nothing needs recording, so the first uncertain slice
				// decides the result. With one, scanning goes on so every contributing slice is
				// marked.
				if (relevance == null) { 
					return(Uncertain.INSTANCE);
				} else {
					uncertain = true;

					relevance[2].setRelevance(slicer.getSliceStart(), slicer.getSliceEnd());
					relevance[3].setRelevance(slicer.getSliceStart(), slicer.getSliceEnd());
				}
			} else if (qual == Boolean.TRUE && val != null) {
				distinctValues.add(val);
			}
		}
		
		// 2nd - go through whole interval and set slice relevance for any fragment where condition
		// was uncertain and value was valid (not uncertain and not null) if the value is not
		// in the set of already mapped to values (not null and not uncertain)
		slicer.resetToInterval(intervalStart, intervalEnd);
		while (slicer.next()) {
			Object	val = slicer.getValue(2);
			Object	qual = slicer.getValue(3);
			
			// An uncertain condition matters only for a value not already counted. A counted value
			// cannot change the size of the set, whatever its condition.
			if (qual == Uncertain.INSTANCE && val != null && val != Uncertain.INSTANCE) {
				if (!distinctValues.contains(val)) {
					if (relevance == null) { 
						return(Uncertain.INSTANCE);
					} else {
						uncertain = true;

						Relevance.setRelevance(relevance, 3, slicer.getSliceStart(), slicer.getSliceEnd());
						
						if (!distinctValues.isEmpty()) {
							Relevance.setRelevance(relevance, 2, slicer.getSliceStart(), slicer.getSliceEnd());
						}
					}
				}
			}
		}
		
		// 3rd - if uncertain we were passed a relevance and have set it - so we return Uncertain
		if (uncertain) {
			return(Uncertain.INSTANCE);
		}

		boolean	unknown = false;

		// 4th - at this point uncertainty has been ruled out, so now go through whole interval
		// and set dependency for any is not null qualifier on every fragment, if the condition
		// is false, we don't care, if it is uncertain, we already know any valid value can't
		// be in the set of already mapped values, so this is unknownness that can't be waved
		// away, and if the value is null, that constitutes unknownness as well since both
		// mapped values and unmapped values can contain nulls and we do look at the result
		// in this case)
		slicer.resetToInterval(intervalStart, intervalEnd);
		// This pass is reached only when nothing was uncertain. A slice with an uncertain
		// condition here therefore holds either null or a value already in the set.
		while (slicer.next()) {
			Object	val = slicer.getValue(2);
			Object	qual = slicer.getValue(3);
			
			if (qual == Boolean.FALSE) {
				Relevance.setRelevance(relevance, 3, slicer.getSliceStart(), slicer.getSliceEnd());
			} else if (qual == Boolean.TRUE || qual == Uncertain.INSTANCE) {
				Relevance.setRelevance(relevance, 2, slicer.getSliceStart(), slicer.getSliceEnd());
				Relevance.setRelevance(relevance, 3, slicer.getSliceStart(), slicer.getSliceEnd());
				
				if (val == null) {
					unknown = true;
				}
			} else if (qual == null) {
				Relevance.setRelevance(relevance, 2, slicer.getSliceStart(), slicer.getSliceEnd());
				
				if (val == null || val == Uncertain.INSTANCE || !distinctValues.contains(val)) {
					unknown = true;
					
					Relevance.setRelevance(relevance, 3, slicer.getSliceStart(), slicer.getSliceEnd());
				} 
			}
		}
		
		if (unknown) {
			return(null);
		} else {
			// For example, true slices holding 2.0, 3.0 and 2.0 give 2.0.
			return((double) distinctValues.size());
		}
	}

	@Override
	public byte getValueType() {
		return(4);
	}

	@Override
	public String toString() {
		return("ExpressionIntervalCountDistinct { startDate = " + m_SubExpressions[0] + " ; endDate = " + m_SubExpressions[1] + " ; countValue = " + m_SubExpressions[2] + " ; conditionExpr = " + m_SubExpressions[3] + " }");
	}
}
