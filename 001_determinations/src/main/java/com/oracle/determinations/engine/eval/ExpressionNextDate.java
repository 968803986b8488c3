package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.ObjectStreamException;
import java.util.Date;

/**
 * Calculates the next occurrence of a given day and month after a base date.
 */

public final class ExpressionNextDate extends NonConditionalSimpleExpression {
	private final boolean implicitCast;

	/**
	 * Parameters are ordered base date, day, month, unlike MakeDate's year, month, day.
	 */
	public ExpressionNextDate (Expression baseDateExpression, Expression dayExpression, Expression monthExpression) {
		super(baseDateExpression, dayExpression, monthExpression);

		// type bits 0x50 are date and datetime
		if ((baseDateExpression.getValueType() & AttributeType.DATE_OR_DATETIME) == 0)
			throw new IllegalArgumentException("Next date expression needs a date as its first parameter, got " +
			                                   AttributeType.toString(baseDateExpression.getValueType()));

		if ((dayExpression.getValueType() & AttributeType.NUMBER_OR_CURRENCY) == 0)
			throw new IllegalArgumentException("Next date expression needs a number as its day parameter, got " +
			                                   AttributeType.toString(dayExpression.getValueType()));
		if ((monthExpression.getValueType() & AttributeType.NUMBER_OR_CURRENCY) == 0)
			throw new IllegalArgumentException("Next date expression needs a number as its month parameter, got " +
			                                   AttributeType.toString(monthExpression.getValueType()));
			// A datetime base (type 64) arrives as a java.util.Date. It is converted to a
			// YearMonthDay in the rulebase's time zone before comparing.
			implicitCast = (baseDateExpression.getValueType() == AttributeType.DATETIME);
		
	}

	public Object evaluateSliceNonConditional(EntityInstance instance, Object params[]) {
		final Object datev = params[0];
		final Object dayv = params[1];
		final Object monthv = params[2];

		// Because 1984 is a leap year, the day check below accepts 29 February. An out-of-range
		// month or day gives uncertain.
		final int refMonth = ((Number) monthv).intValue();
		final int refDay = ((Number) dayv).intValue();

		// Check for invalid args
		if (refMonth < 1 || refMonth > 12 || refDay < 1 ||
		    refDay > YearMonthDay.daysInMonth(1984, refMonth))
			return Uncertain.INSTANCE;

		/*
		 Calculate how many years to add on to the base date's year
		
		 ( for example, if base date's month is after refMonth, we add a year )
		*/
		final YearMonthDay refYmd = (implicitCast) ? YearMonthDay.fromDate((Date) datev, instance.getEntity().getRulebase().getTimeZone()) : (YearMonthDay) datev;
		final int[] components = refYmd.getYearMonthDay();
		final int year = components[0];
		final int month = components[1];
		final int day = components[2];
		// The result is strictly after the base date: a base that falls on the target day moves to
		// the next year. For example, base 2024-05-01 with day 1 and month 5 gives 2025-05-01. For
		// 29 February, yearsAdded keeps growing until a leap year: base 2021-01-15 gives
		// 2024-02-29, and base 2024-03-01 gives 2028-02-29.
		int yearsAdded = 0;
		if (month > refMonth) {
			yearsAdded = 1;
		} else if (month == refMonth) {
			if (day >= refDay)
				yearsAdded = 1;
		}
		
		//Required to handle the case when 29th of feb occuring on or after given one.
		if(refDay == 29 && refMonth == 2) {
			while(YearMonthDay.daysInMonth(year+yearsAdded, 2) < 29)  yearsAdded = yearsAdded + 1;
		}
		return YearMonthDay.clampResult(year + yearsAdded, refMonth, refDay);

	}

	public byte getValueType() {
		return AttributeType.DATE;
	}

	public String toString() {
		return "ExpressionNextDate { BaseDate = " + m_SubExpressions[0] + " ; day = "
		   + m_SubExpressions[1] + " ; month = " + m_SubExpressions[2] + " }";
	}

	private Object readResolve() throws ObjectStreamException {
		return new ExpressionNextDate(m_SubExpressions[0],
		                              m_SubExpressions[1],
		                              m_SubExpressions[2]);
	}
}
