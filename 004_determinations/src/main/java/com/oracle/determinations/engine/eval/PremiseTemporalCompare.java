/*
 * Compares every point in time against a date taken from its sub-expression, producing a value
 * that can change over time. For EQUALS and NOT_EQUALS each slice yields a three-part
 * TemporalValue that differs only on the comparison day. The ordering operators yield a two-part
 * TemporalValue that switches at a change date. A comparison date equal to EARLIEST or LATEST
 * yields a constant Boolean instead. The constructor requires a non-null operator and a
 * sub-expression whose type has the DATE bit.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.Calendar;

public final class PremiseTemporalCompare extends NonConditionalSimpleUnaryExpression
{
	private final TemporalCompareType m_Op;
	
	public PremiseTemporalCompare(Expression compareDateExpr, TemporalCompareType compareOp)
	{
		super(compareDateExpr);
		if (compareOp == null)
			throw new NullPointerException("PremiseTemporalCompare needs a non-null temporal compare type");

		if ((compareDateExpr.getValueType() & AttributeType.DATE) == 0)
			throw new IllegalArgumentException("Cannot perform PremiseTemporalCompare for compareDateExpr with type "  + AttributeType.toString(compareDateExpr.getValueType()) + ": " + compareDateExpr.toString());

		m_Op = compareOp;
	}

	public byte getValueType()
		{ return AttributeType.BOOLEAN; }
	
	public TemporalCompareType getCompareOperator()
		{ return m_Op; }

	public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params)
	{
		YearMonthDay comparisonDate = (YearMonthDay)params[0];
		
		// Equality case -- true or false only on the comparison date itself
		if (m_Op == TemporalCompareType.EQUALS || m_Op == TemporalCompareType.NOT_EQUALS)
		{
			// Example: EQUALS with comparison day D gives FALSE before D, TRUE from D until D+1,
			// and FALSE from D+1 on; NOT_EQUALS gives the opposite.
			boolean resultWhenEqual = (m_Op == TemporalCompareType.EQUALS);
			// Edge cases -- earliest / latest date
			if (comparisonDate.equals(YearMonthDay.EARLIEST) || comparisonDate.equals(YearMonthDay.LATEST))
				return !resultWhenEqual;

			return new TemporalValue(!resultWhenEqual, comparisonDate, resultWhenEqual, comparisonDate.add(Calendar.DATE, 1), !resultWhenEqual);
		}
		
		// Greater-than and less-than only depends on dates, not the value.  Therefore, return a single
		// TemporalValue with two values.
		
		boolean resultBeforeChangeDate = (m_Op == TemporalCompareType.LESS_THAN || m_Op == TemporalCompareType.LESS_THAN_EQUALS);

		// Edge case -- earliest / latest date
		if (comparisonDate.equals(YearMonthDay.EARLIEST))
			return !resultBeforeChangeDate;
		else if (comparisonDate.equals(YearMonthDay.LATEST))
			return resultBeforeChangeDate;

		// For exclusive comparisons the result changes the day after the comparison date
		YearMonthDay changeDate = comparisonDate;
		// Example with day D: GREATER_THAN is FALSE on D and turns TRUE on D+1; LESS_THAN_EQUALS
		// stays TRUE through D and turns FALSE on D+1. LESS_THAN and GREATER_THAN_EQUALS switch on
		// D itself.
		if (m_Op == TemporalCompareType.GREATER_THAN || m_Op == TemporalCompareType.LESS_THAN_EQUALS)
			changeDate = changeDate.add(Calendar.DATE, 1);

		return new TemporalValue(resultBeforeChangeDate, changeDate, !resultBeforeChangeDate);
	}

	public String toString()
	{
		String type;
		// Falls through to "Unknown" only for an operator not listed here.
		if (m_Op == TemporalCompareType.EQUALS)
			type = "Equals";
		else if (m_Op == TemporalCompareType.GREATER_THAN)
			type = "GreaterThan";
		else if (m_Op == TemporalCompareType.GREATER_THAN_EQUALS)
			type = "GreaterThanEquals";
		else if (m_Op == TemporalCompareType.LESS_THAN)
			type = "LessThan";
		else if (m_Op == TemporalCompareType.LESS_THAN_EQUALS)
			type = "LessThanEquals";
		else if (m_Op == TemporalCompareType.NOT_EQUALS)
			type = "NotEquals";
		else
			type = "Unknown";
		return "PremiseTemporal" + type + " { compareDateExpr = " + m_Left + " }";
	}
}
