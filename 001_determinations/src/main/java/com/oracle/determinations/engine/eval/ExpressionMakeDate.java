/*
 * Builds a date from three numeric operands, taken as year, month and day in that order in both
 * the constructor and the params array. The constructor requires each operand to carry a number or
 * currency type bit. Evaluation truncates each value to an int and returns a DATE, or uncertain
 * when YearMonthDay.fromYMD throws.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.ObjectStreamException;

public final class ExpressionMakeDate extends NonConditionalSimpleExpression {
	public ExpressionMakeDate (Expression yearExpression, Expression monthExpression, Expression dayExpression) {
		super(yearExpression, monthExpression, dayExpression);

		// type bits 0xc are the numeric types
		if ((yearExpression.getValueType() & AttributeType.NUMBER_OR_CURRENCY) == 0)
			throw new IllegalArgumentException("MakeDate expression needs a number as its year parameter, got " +
			                                   AttributeType.toString(yearExpression.getValueType()));
		if ((monthExpression.getValueType() & AttributeType.NUMBER_OR_CURRENCY) == 0)
			throw new IllegalArgumentException("MakeDate expression needs a number as its month parameter, got " +
			                                   AttributeType.toString(monthExpression.getValueType()));
		if ((dayExpression.getValueType() & AttributeType.NUMBER_OR_CURRENCY) == 0)
			throw new IllegalArgumentException("MakeDate expression needs a number as its day parameter, got " +
			                                   AttributeType.toString(dayExpression.getValueType()));
	}

	public Object evaluateSliceNonConditional(EntityInstance instance, Object params[]) {
		final Object yearv = params[0];
		final Object monthv = params[1];
		final Object dayv = params[2];

		// intValue truncates toward zero, so a year of 2020.9 becomes 2020 and a day of 3.5
		// becomes 3.
		final int refYear = ((Number) yearv).intValue();
		final int refMonth = ((Number) monthv).intValue();
		final int refDay = ((Number) dayv).intValue();

		// Any exception from fromYMD is turned into uncertain instead of propagating out of the
		// evaluation.
		try {
			return YearMonthDay.fromYMD(refYear, refMonth, refDay);
		}
		catch (Exception ex) { return Uncertain.INSTANCE; }
	}

	public byte getValueType() {
		return AttributeType.DATE;
	}

	public String toString() {
		return "ExpressionMakeDate { YearExpression = " + m_SubExpressions[0] + " ; MonthExpression = "
		   + m_SubExpressions[1] + " ; DayExpression = " + m_SubExpressions[2] + " }";
	}

	/**
	 * Routes deserialized instances through the constructor so the three operand type checks are
	 * repeated.
	 */
	private Object readResolve() throws ObjectStreamException {
		return new ExpressionMakeDate(m_SubExpressions[0],
		                              m_SubExpressions[1],
		                              m_SubExpressions[2]);
	}
}
