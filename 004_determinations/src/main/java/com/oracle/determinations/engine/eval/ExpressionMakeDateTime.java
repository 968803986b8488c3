/*
 * Combines a date and a time of day into a java.util.Date instant in the rulebase's time zone. The
 * date's year, month and day and the time's hour, minute and second are set on a non-lenient
 * GregorianCalendar. Any field combination the calendar rejects yields Uncertain.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.ObjectStreamException;
import java.util.GregorianCalendar;

public final class ExpressionMakeDateTime
	extends NonConditionalSimpleBinaryExpression
{
	public ExpressionMakeDateTime(Expression dateExpression, Expression timeOfDayExpression) {
		super(dateExpression, timeOfDayExpression);
		
		if ((dateExpression.getValueType() & AttributeType.DATE) == 0) {
			throw(new IllegalArgumentException("MakeDateTime expression needs a date parameter, got " + AttributeType.toString(dateExpression.getValueType())));
		}
		if ((timeOfDayExpression.getValueType() & ~0x7f) == 0) {
			throw(new IllegalArgumentException("MakeDateTime expression needs a time of day parameter, got " + AttributeType.toString(timeOfDayExpression.getValueType())));
		}
	}
	
	@Override
	public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params) {
		YearMonthDay		ymd = ((YearMonthDay) params[0]);
		GregorianCalendar	calendar = new GregorianCalendar(instance.getEntity().getRulebase().getTimeZone());
		
		// Non-lenient mode makes getTime throw on out-of-range fields, such as 30 February,
		// instead of rolling them over into the next month.
		calendar.setLenient(false);

		int[]	components = ymd.getYearMonthDay();
		int		year = components[0];
		int		month = components[1];
		int		day = components[2];
		
		TimeOfDay	timeOfDay = ((TimeOfDay) params[1]);
		int			hour = timeOfDay.getHour();
		int			minute = timeOfDay.getMinute();
		int			second = timeOfDay.getSecond();

		try {
			// Calendar months count from 0, so the date's 1-based month is lowered by one; March,
			// 3, becomes 2.
			calendar.set(year, month-1, day, hour, minute, second);
			// A new calendar starts at the current time, so milliseconds are cleared to keep the
			// result from depending on when it ran.
			calendar.clear(GregorianCalendar.MILLISECOND);
			
			return(calendar.getTime());
		} catch (Exception ex) {
			return(Uncertain.INSTANCE);
		}

	}

	@Override
	public byte getValueType() {
		return(64);
	}

	@Override
	public String toString() {
		return("ExpressionMakeDateTime { day = " + m_Left + " ; time of day = " + m_Right + " }");
	}
	
	private Object readResolve()
		throws ObjectStreamException
	{
		return(new ExpressionMakeDateTime(m_Left, m_Right));
	}
}
