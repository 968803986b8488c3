/*
 * Adds a whole number of days, weeks, months, years, hours, minutes or seconds to a time-of-day,
 * date or date-time operand. The constructor checks that the operator fits the left operand's type
 * and that the right operand is numeric, then stores the operator and the left type.
 * evaluateSliceNonConditional uses that stored type to pick one of three branches: TimeOfDay
 * arithmetic that wraps round midnight, YearMonthDay arithmetic, or Calendar arithmetic on a Date
 * in the rulebase's time zone. Date-time results are held within ExpressionDateTimeConstant's
 * EARLIEST_VALUE and LATEST_VALUE, and YearMonthDay results fall back to EARLIEST or LATEST when
 * the add fails.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.ObjectStreamException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class ExpressionDateNumeric
	extends NonConditionalSimpleBinaryExpression
{
	/**
	 * m_LeftType is read once from the left operand. It both chooses the evaluation branch and
	 * serves as this expression's own value type, so adding to a date yields a date.
	 */
	private final byte	m_Op,
						m_LeftType;

	/**
	 * Operators from ADD_HOURS upward work on time parts and the lower ones on calendar parts. The
	 * constructor's checks split them at ADD_HOURS, and MIN_OP and MAX_OP bound the accepted
	 * codes.
	 */
	public static final byte ADD_DAYS           = 1,
	                         MIN_OP             = 1,
	                         ADD_WEEKS          = 2,
	                         ADD_MONTHS         = 3,
	                         ADD_YEARS          = 4,
	                         ADD_HOURS          = 5,
	                         ADD_MINUTES        = 6,
	                         ADD_SECONDS        = 7,
	                         MAX_OP             = 7;

	public ExpressionDateNumeric(byte op, Expression left, Expression right)
	{
		super(left, right);

		m_LeftType = left.getValueType();
		if ((m_LeftType & ~0x7f) != 0 && op < ADD_HOURS)
				throw new IllegalArgumentException
					("Cannot add days, weeks, months, or years to a time of day.");
		if ((m_LeftType & 0x10) != 0 && op >= ADD_HOURS)
			throw new IllegalArgumentException
				("Cannot add hours, minutes, or seconds to a date.");

		if (op < MIN_OP || op > MAX_OP)
			throw new IllegalArgumentException("Cannot decipher operator " + op);

		if ((m_LeftType & ~0x2f) == 0)
			throw new IllegalArgumentException
							("Cannot perform date expression on left expression with type "
								+ AttributeType.toString(m_LeftType));

		byte	type = right.getValueType();
		if ((type & 0xc) == 0)
			throw new IllegalArgumentException
							("Cannot perform date expression on right expression with type "
							+ AttributeType.toString(type));

		m_Op = op;
	}


	@Override
	public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params)
	{
		// The TimeOfDay branch works in seconds after midnight. The amount is truncated by
		// intValue, so for a Double, 1.9 hours adds just 1 hour.
		if (m_LeftType == -128)
		{
			TimeOfDay tod = (TimeOfDay) params [0];
			Number num = (Number) params [1];

			int		sam = tod.getSecondsAfterMidnight(),
					value = num.intValue();

			switch (m_Op)
			{
			case ADD_HOURS   : sam += value * 60 * 60;	break;
			case ADD_MINUTES : sam += value * 60;		break;
			case ADD_SECONDS : sam += value;			break;
			default          : throw new IllegalArgumentException
								("Unknown operator specified for time of day numeric expression: " +
								m_Op);
			}

			// Example: 23:30:00 is 84600 seconds; adding 2 hours gives 91800, which wraps to 5400,
			// that is 01:30:00.
			final int theNumberOfSecondsInEachDay = 86400;

			// Bring negative offsets back into a non-negative range
			if (sam < 0)
			{
				// Adding one more day than the whole days counted lifts any negative total to zero
				// or above. For example, 00:30:00 minus 1 hour gives -1800 with zero past days, so
				// 86400 is added to give 84600, that is 23:30:00. For exactly -86400 the total
				// becomes 86400, and the wrap below turns it into 0.
				final int numberOfPastDays = -sam / theNumberOfSecondsInEachDay;
				sam += (numberOfPastDays + 1) * theNumberOfSecondsInEachDay;
			}

			// Wrap after day
			if (sam >= theNumberOfSecondsInEachDay)
				sam %= theNumberOfSecondsInEachDay;

			// Splits the normalized seconds into hour, minute and second: 5400 gives hour 1 with
			// 1800 left over, then minute 30 and second 0.
			int			second = sam,
						hour = second / 3600;
			second -= hour * 3600;
			int		minute = second / 60;
			second -= minute * 60;

			return new TimeOfDay(hour, minute, second);
		}
		if (m_LeftType == 16)
		{
			YearMonthDay		left = (YearMonthDay) params [0];
			Number				num = (Number) params [1];

			// The EARLIEST and LATEST sentinels are returned unchanged, so an open-ended date
			// stays open-ended whatever is added.
			if (left.equals(YearMonthDay.EARLIEST) || left.equals(YearMonthDay.LATEST))
				return left;

			int		value = num.intValue();

			try
			{
				switch (m_Op)
				{
				// Days, weeks, months and years are passed to YearMonthDay.add as Calendar field
				// codes.
				case ADD_DAYS   : return left.add(Calendar.DAY_OF_MONTH, value);
				case ADD_WEEKS  : return left.add(Calendar.WEEK_OF_YEAR, value);
				case ADD_MONTHS : return left.add(Calendar.MONTH, value);
				case ADD_YEARS  : return left.add(Calendar.YEAR, value);
				default         : throw new IllegalArgumentException
									("Unknown operator specified for date numeric expression: " +
									m_Op);
				}
			}
			catch (RuntimeException e)
			{
				// Any runtime failure from the add is treated as going out of range: a positive
				// amount gives LATEST, and zero or a negative amount gives EARLIEST.
				if (value > 0)
					return YearMonthDay.LATEST;
				else
					return YearMonthDay.EARLIEST;
			}
		}
		else
		{
			Date			left = (Date) params [0];
			Number			num = (Number) params [1];

			// The date-time bounds are returned as they are, just as the YearMonthDay sentinels
			// are.
			if (left.equals(ExpressionDateTimeConstant.EARLIEST_VALUE) ||
				left.equals(ExpressionDateTimeConstant.LATEST_VALUE))
				return left;

			// The calendar uses the rulebase's time zone, so day, month and year boundaries are
			// those of that zone rather than the JVM default.
			TimeZone		tz = instance.getEntity().getRulebase().getTimeZone();
			Calendar		cal = new GregorianCalendar(tz);
			int				field,
							value = num.intValue();

			cal.setTime(left);

			switch (m_Op)
			{
			case ADD_DAYS    : field = Calendar.DAY_OF_MONTH;
							   break;
			// Weeks are added as seven times as many days; 3 weeks becomes 21 days.
			case ADD_WEEKS   : field = Calendar.DAY_OF_MONTH;
							   value *= 7;
							   break;
			// Calendar.add pins the day to the end of a shorter month, so 31 January plus one
			// month gives the last day of February.
			case ADD_MONTHS  : field = Calendar.MONTH;
							   break;
			case ADD_YEARS   : field = Calendar.YEAR;
							   break;
			case ADD_HOURS   : field = Calendar.HOUR_OF_DAY;
							   break;
			case ADD_MINUTES : field = Calendar.MINUTE;
							   break;
			case ADD_SECONDS : field = Calendar.SECOND;
							   break;
			default          : throw new IllegalArgumentException
								("Unknown operator specified for date numeric expression: " + m_Op);
			}

			try
			{
				cal.add(field, value);
			}
			catch (IllegalArgumentException e)
			{
				// If the calendar rejects the addition, the sign of the amount chooses which bound
				// to return.
				if (value > 0)
					return ExpressionDateTimeConstant.LATEST_VALUE;
				else
					return ExpressionDateTimeConstant.EARLIEST_VALUE;
			}

			Date		result = cal.getTime();

			// Clamp the result to the supported date-time range
			if (result.equals(ExpressionDateTimeConstant.EARLIEST_VALUE) ||
				result.before(ExpressionDateTimeConstant.EARLIEST_VALUE))
				return ExpressionDateTimeConstant.EARLIEST_VALUE;

			if (result.equals(ExpressionDateTimeConstant.LATEST_VALUE) ||
				result.after(ExpressionDateTimeConstant.LATEST_VALUE))
				return ExpressionDateTimeConstant.LATEST_VALUE;

			return result;
		}
	}


	@Override
	public byte getValueType()
	{
		return m_LeftType;
	}


	@Override
	public String toString()
	{
		String		type;

		switch (m_Op)
		{
		case ADD_DAYS    : type = "AddDays";	break;
		case ADD_WEEKS   : type = "AddWeeks";	break;
		case ADD_MONTHS  : type = "AddMonths";	break;
		case ADD_YEARS   : type = "AddYears";	break;
		case ADD_HOURS   : type = "AddHours";	break;
		case ADD_MINUTES : type = "AddMinutes";	break;
		case ADD_SECONDS : type = "AddSeconds";	break;
		
		default          : type = "Unknown";	break;
		}

		return "ExpressionDate" + type + " { left = " + m_Left + " ; right = " + m_Right +
			" }";
	}

	private Object readResolve()
		throws ObjectStreamException
	{
		// Deserialization goes back through the constructor, so the operand checks run again and
		// m_LeftType is taken afresh from the left operand.
		return new ExpressionDateNumeric(m_Op, m_Left, m_Right);
	}
}
