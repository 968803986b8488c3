/*
 * Extracts the day, month, year, date, hour, minute, second or time of day from a date-time, date
 * or time-of-day operand. The constructor checks the operator code and that the operator fits the
 * operand's type, and fixes the result type. Evaluation branches on the runtime class of the
 * value: Date fields are read through a GregorianCalendar in the rulebase's time zone, and
 * YearMonthDay and TimeOfDay fields through their getters. Single fields are returned as Double,
 * while DATE and TIME_OF_DAY return a YearMonthDay or a TimeOfDay.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class ExpressionExtractDate
	extends NonConditionalSimpleUnaryExpression
{
	private final byte	m_Op,
						m_ValueType;

	/**
	 * Codes below HOUR read calendar parts and codes above DATE read time parts; the constructor's
	 * type checks split them at those points.
	 */
	public static final byte DAY          = 1,
	                         MIN_TYPE     = 1,
	                         MONTH        = 2,
	                         YEAR         = 3,
	                         DATE         = 4,
	                         HOUR         = 5,
	                         MINUTE       = 6,
	                         SECOND       = 7,
	                         TIME_OF_DAY  = 8,
	                         MAX_TYPE     = 8;

	public ExpressionExtractDate(byte op, Expression subExpression)
	{
		super(subExpression);

		if (op < MIN_TYPE || op > MAX_TYPE)
			throw new IllegalArgumentException("Cannot decipher extract date operator " + op);

		byte		type = subExpression.getValueType();

		if ((type & ~0x2f) == 0)
			throw new IllegalArgumentException("Cannot perform Date unary expression on expression with type "
							+ AttributeType.toString(type));

		if (op < HOUR && (type & AttributeType.TIME_OF_DAY) != 0)
			throw new IllegalArgumentException
							("Cannot extract DAY, MONTH, YEAR, or DATE from expression with type "
							+ AttributeType.toString(type));

		if (op > DATE && (type & AttributeType.DATE) != 0)
			throw new IllegalArgumentException
							("Cannot extract HOUR, MINUTE, SECOND, or TIME_OF_DAY from expression with type "
							+ AttributeType.toString(type));

		m_Op = op;

		// DATE gives 16 and TIME_OF_DAY gives -128, the same codes ExpressionDateNumeric checks to
		// take its YearMonthDay and TimeOfDay branches. Every other operator returns a number and
		// gives 4.
		if (op == DATE)
			m_ValueType = 16;
		else if (op == TIME_OF_DAY)
			m_ValueType = -128;
		else
			m_ValueType = 4;
	}


	@Override
	public Object evaluateSliceNonConditional(EntityInstance instance, Object [] params)
	{
		Object		theObject = params [0];
		int			extracted;

		if (theObject instanceof Date)
		{
			// The rulebase time zone decides the local fields, so one Date instant can give
			// different days or hours in rulebases with different zones.
			Calendar		cal = new GregorianCalendar(instance.getEntity().getRulebase().getTimeZone());
			cal.setTime((Date) theObject);

			switch (m_Op)
			{
			case DAY   : extracted = cal.get(Calendar.DAY_OF_MONTH);	break;
			// Calendar months count from 0, so March reads as 2 and adding 1 makes it 3.
			case MONTH : extracted = cal.get(Calendar.MONTH) + 1;		break;
			case YEAR  : extracted = cal.get(Calendar.YEAR);			break;
			case DATE  :
				int			year = cal.get(Calendar.YEAR),
							month = cal.get(Calendar.MONTH) + 1,
							day = cal.get(Calendar.DAY_OF_MONTH);

				// The time of day is dropped and the local date in the rulebase zone is kept.
				return new YearMonthDay(year, month, day);
			case HOUR         : extracted = cal.get(Calendar.HOUR_OF_DAY);	break;
			case MINUTE       : extracted = cal.get(Calendar.MINUTE);		break;
			case SECOND       : extracted = cal.get(Calendar.SECOND);		break;
			case TIME_OF_DAY  :
				int		hour = cal.get(Calendar.HOUR_OF_DAY),
						minute = cal.get(Calendar.MINUTE),
						second = cal.get(Calendar.SECOND);

				// The date part is dropped and the local time is rebuilt from hour, minute and
				// second, so milliseconds are lost.
				return new TimeOfDay(hour, minute, second);
			default : throw new IllegalStateException
								("ExtractDate expression is in an unknown state");
			}
		}
		else if (theObject instanceof YearMonthDay)
		{
			YearMonthDay		ymd = (YearMonthDay) theObject;

			switch (m_Op)
			{
			case DAY   : extracted = ymd.getDay();		break;
			case MONTH : extracted = ymd.getMonth();	break;
			case YEAR  : extracted = ymd.getYear();		break;
			// Extracting the date of a date returns the same object.
			case DATE  : return ymd;
			
			default : throw new IllegalStateException("ExtractDate expression is in an unknown state");
			}
		}
		else
		{
			// Any value that is neither a Date nor a YearMonthDay is cast to TimeOfDay.
			TimeOfDay		tod = (TimeOfDay) theObject;

			switch (m_Op)
			{
			case HOUR         : extracted = tod.getHour();		break;
			case MINUTE       : extracted = tod.getMinute();	break;
			case SECOND       : extracted = tod.getSecond();	break;
			// Extracting the time of day of a time of day returns the same object.
			case TIME_OF_DAY  : return tod;
			
			default : throw new IllegalStateException("ExtractDate expression is in an unknown state");
			}
		}

		// Integer fields are boxed as Double; for example, day 15 becomes 15.0.
		return Double.valueOf(extracted);
	}


	@Override
	public byte getValueType()
	{
		return m_ValueType;
	}


	@Override
	public String toString()
	{
		String		aType;

		switch (m_Op)
		{
		case DAY          : aType = "Day";			break;
		case MONTH        : aType = "Month";		break;
		case YEAR         : aType = "Year";			break;
		case DATE         : aType = "Date";			break;
		case HOUR         : aType = "Hour";			break;
		case MINUTE       : aType = "Minute";		break;
		case SECOND       : aType = "Second";		break;
		case TIME_OF_DAY  : aType = "Time of Day";	break;
		
		default           : aType = "Unknown";		break;
		}

		return "ExpressionExtractDate" + aType + " { date = " + m_Left + " }";
	}
}
