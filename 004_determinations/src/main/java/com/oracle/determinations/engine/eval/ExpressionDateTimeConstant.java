/*
 * Holds a fixed Date or TemporalValue as an expression that yields the same object for every slice
 * and reports the DATETIME type. It also defines the earliest and latest supported date-time
 * values, parsed in GMT, which ExpressionDateNumeric passes through unchanged and clamps its
 * results to, along with shared constant expressions wrapping them.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.text.DateTimeFormatter;

import java.util.Date;
import java.util.TimeZone;

public final class ExpressionDateTimeConstant
	extends SimpleExpression
{
	private final Object		m_Value;

	/**
	 * The bounds are parsed in GMT, so they mark the same instant whatever the rulebase time zone.
	 */
	public static final Date	EARLIEST_VALUE =
									DateTimeFormatter.parseDefault(TimeZone.getTimeZone("GMT"),
										"0001-01-01 00:00:00");
	public static final Date	LATEST_VALUE =
									DateTimeFormatter.parseDefault(TimeZone.getTimeZone("GMT"),
										"9999-09-09 23:59:59");
	public static final ExpressionDateTimeConstant EARLIEST = new ExpressionDateTimeConstant
			(EARLIEST_VALUE);
	public static final ExpressionDateTimeConstant LATEST = new ExpressionDateTimeConstant
			(LATEST_VALUE);

	public ExpressionDateTimeConstant(Date value)
	{
		// A null value is rejected at construction, so evaluateSlice never returns null.
		if (value == null)
			throw new NullPointerException("Constant date-time expression should not be null");
		m_Value = value;
	}

	public ExpressionDateTimeConstant(TemporalValue value)
	{
		if (value == null)
			throw new NullPointerException("Constant date-time expression should not be null");
		m_Value = value;
	}


	@Override
	public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate,
			YearMonthDay endDate, Object [] params, Relevance [] relevance)
	{
		// The instance, dates and params are ignored and no relevance is set, because the result
		// depends on none of them.
		return m_Value;
	}


	@Override
	public byte getValueType()
	{
		// Reported as DATETIME even when the stored value is a TemporalValue.
		return AttributeType.DATETIME;
	}


	@Override
	public String toString()
	{
		return "ExpressionDateConstant" + " { value = " + m_Value + " }";
	}
}
