/*
 * Samples a value at one date. The first child gives the date for each slice and the second gives
 * the value to sample, which may vary over time. evaluateSlice marks which date ranges of each
 * child the result depended on, then returns the sampled value, null or uncertain.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.Calendar;

public final class ExpressionValueAt extends SimpleBinaryExpression
{
  public ExpressionValueAt(Expression date, Expression temporalValue)
  {
    super(date, temporalValue);
  }

  @Override
  public byte getValueType()
  {
    return m_Right.getValueType();
  }

  @Override
  public boolean[] getTemporalSliceMask()
  {
    // Indicates that only the first slot is a temporal slice
    return new boolean[] {true, false};
  }

  @Override
  public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate, Object[] params,
                              Relevance[] relevance)
  {
    Object atDate = params[0];
    Object temporalValue = params[1];

    // An uncertain date makes the result uncertain, and no range of the value is marked relevant.
    if (atDate == Uncertain.INSTANCE)
    {
      if (relevance != null)
        relevance[0].setRelevance(startDate, endDate);
      return Uncertain.INSTANCE;
    }
    else if (atDate == null)
    {
      // With the date unknown, the value's whole timeline is marked relevant, because any date
      // could be asked for once the date is known.
      if (relevance != null)
      {
        relevance[0].setRelevance(startDate, endDate);
        relevance[1].setRelevance(YearMonthDay.EARLIEST, YearMonthDay.LATEST);
      }
      return null;
    }
    else
    {
      YearMonthDay changeDate = (YearMonthDay)atDate;
      if (relevance != null)
      {
        relevance[0].setRelevance(startDate, endDate);
        // Only the single day at changeDate matters: a date of 10 March marks 10 March up to 11
        // March.
        relevance[1].setRelevance(changeDate, changeDate.add(Calendar.DAY_OF_MONTH, 1));
      }

      // A value that is not a TemporalValue is returned unchanged for any date.
      if (temporalValue instanceof TemporalValue)
      {
        TemporalValue tv = (TemporalValue)temporalValue;
        return tv.valueAtDate(changeDate);
      }
      else
        return temporalValue;
    }
  }
}
