package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.ObjectStreamException;
import java.util.Calendar;

/**
 * Returns the number of weekdays between date in left expression and date in the right expression.
 * Both left and rights expressions should return a date. If the left date is after the right date
 * then the count is zero.
 */
public final class ExpressionWeekdayCount extends NonConditionalSimpleBinaryExpression
{
  public ExpressionWeekdayCount(Expression left, Expression right)
  {
    super(left, right);

    // both sides must be dates
    byte type = left.getValueType();
    if ((type & AttributeType.DATE) == 0)
      throw new IllegalArgumentException("Cannot perform date expression on left expression with type " + AttributeType.toString(type));

    type = right.getValueType();
    if ((type & AttributeType.DATE) == 0)
      throw new IllegalArgumentException("Cannot perform date expression on right expression with type " + AttributeType.toString(type));
  }

  @Override
  public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params)
  {
    Object left = params[0];
    Object right = params[1];
    YearMonthDay ymdLeft = (YearMonthDay)left;
    YearMonthDay ymdRight = (YearMonthDay)right;

    // Reversed dates give zero rather than a negative count.
    if (ymdLeft.after(ymdRight))
      return (double)0;

    int dayDiff = ymdRight.dayDelta(ymdLeft);
    // Each full week adds five weekdays. For example, a gap of 10 days is one week (5) plus a
    // remainder of 3 days.
    int weekDiff = dayDiff / 7;
    int remainder = dayDiff % 7;
    int weekdayDiff = weekDiff * WEEKDAYS_IN_WEEK;
    if (remainder > 0)
    {
      // compute the week days in the remainder week
      Calendar cal = ymdLeft.getGMTCalendar();
      // DAY_OF_WEEK runs from 1 to 7, so the index below spans 0 to 48 of the 49 entries.
      int start = cal.get(Calendar.DAY_OF_WEEK);
      cal.add(Calendar.DAY_OF_MONTH, remainder);
      int end = cal.get(Calendar.DAY_OF_WEEK);
      // The row is the start day of the week and the column is the end day, in a 7 by 7 table.
      weekdayDiff += m_WeekdayDiff[((start - 1) * 7) + end - 1];
    }
    // Returned as a double to match the number type.
    return (double)weekdayDiff;
  }

  @Override
  public byte getValueType()
  {
    // number type
    return AttributeType.NUMBER;
  }

  @Override
  public String toString()
  {
    // This is developer string.
    return "ExpressionWeekdayCount { left = " + m_Left + " ; right = " + m_Right + " }"; //NON-NLS
  }

  /**
   * Deserialization goes through the constructor, so both date type checks run again.
   */
  private Object readResolve()
      throws ObjectStreamException
  {
    return new ExpressionWeekdayCount( m_Left, m_Right);
  }


  private static final int WEEKDAYS_IN_WEEK = 5;

  private static final byte[] m_WeekdayDiff = new byte[] {
0, 0, 1, 2, 3, 4, 5, 5, 0, 1, 2, 3, 4, 5, 4, 4, 0,
1, 2, 3, 4, 3, 3, 4, 0, 1, 2, 3, 2, 2, 3, 4, 0, 1, 2, 1, 1, 2,
3, 4, 0, 1, 0, 0, 1, 2, 3, 4, 0  };
}
