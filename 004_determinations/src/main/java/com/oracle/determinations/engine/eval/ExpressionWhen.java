/*
 * Finds the first date on which a boolean condition is true, searching forward or backward from a
 * start date. The first child gives the start date per slice, and the second gives the condition,
 * either constant or a TemporalValue. evaluateSlice walks the condition's change dates and tracks
 * whether unknown or uncertain values came first. It records in relevance the condition range the
 * answer depended on, and m_Backwards, fixed at construction, sets the direction.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.Calendar;

public final class ExpressionWhen extends SimpleBinaryExpression
{
  /**
   * Creates a new "When" expression.
   * @param fromDate expression node that returns the beginning date for the search
   * @param condition expression node that returns the boolean value to search for
   * @param backwards indicates that we will search backwards from the specified beginning date.
   */
  public ExpressionWhen(Expression fromDate, Expression condition, boolean backwards)
  {
    super(fromDate, condition);

    // the start must be a date
    byte type = fromDate.getValueType();
    if ((type & AttributeType.DATE) == 0)
      throw new IllegalArgumentException("Cannot perform ExpressionWhen for startExpr with type " +
              AttributeType.toString(fromDate.getValueType()) + ": " + fromDate.toString());

    // the condition must be a boolean
    type = condition.getValueType();
    // An exact comparison, unlike the bitwise date test, so only the plain boolean type passes.
    if (type != AttributeType.BOOLEAN)
      throw new IllegalArgumentException("Cannot perform ExpressionWhen for condition with type " +
          AttributeType.toString(condition.getValueType()) + ": " + condition.toString());

    m_Backwards = backwards;
  }

  @Override
  public Object evaluateSlice(EntityInstance evaluationParent,
                              YearMonthDay startDate, YearMonthDay endDate,
                              Object[] childSlices, Relevance[] relevance)
  {
    Object fromDateObj = childSlices[0];
    Object conditionObj = childSlices[1];
    Relevance.setRelevance(relevance, 0, startDate, endDate);

    // The condition range is marked relevant over all dates only when the condition is uncertain
    // too; otherwise none is set.
    if (fromDateObj == Uncertain.INSTANCE)
    {
      if (conditionObj == Uncertain.INSTANCE)
        Relevance.setRelevance(relevance, 1, YearMonthDay.EARLIEST, YearMonthDay.LATEST);
      return Uncertain.INSTANCE;
    }
    else if (fromDateObj == null)
    {
      Relevance.setRelevance(relevance, 1, YearMonthDay.EARLIEST, YearMonthDay.LATEST);
      return null;
    }
    else
    {
      YearMonthDay fromDate = (YearMonthDay)fromDateObj;
      if (!(conditionObj instanceof TemporalValue))
      {
        // A constant true holds on the start date itself, so only that one day is relevant.
        if (conditionObj == Boolean.TRUE)
        {
          Relevance.setRelevance(relevance, 1, fromDate, fromDate.add(Calendar.DAY_OF_MONTH, 1));
          return fromDate;
        }
        else
        {
          // A constant false, unknown or uncertain condition is never found true, so the whole
          // searched side of the start date is relevant; null stays null and anything else becomes
          // uncertain.
          if (m_Backwards)
            Relevance.setRelevance(relevance, 1, YearMonthDay.EARLIEST, fromDate);
          else
            Relevance.setRelevance(relevance, 1, fromDate, YearMonthDay.LATEST);
          return (conditionObj == null) ? null : Uncertain.INSTANCE;
        }
      }
      else
      {
        TemporalValue tv = (TemporalValue)conditionObj;

        YearMonthDay currentDate = fromDate;
        boolean uncertain = false;
        boolean unknown = false;
        boolean uncertainFirst = false;

        // The loop stops on a true value or when previousDate or nextDate returns null, which runs
        // the search off the timeline.
        while (currentDate != null)
        {
          Object value = tv.valueAtDate(currentDate);
          if (value == Boolean.TRUE)
            break;
          else if (value == null)
          {
            // Without relevance tracking, the first unknown or uncertain value decides the result
            // at once; with tracking the scan continues so the full range can be recorded.
            if (relevance == null)
              return null;
            unknown = true;
          }
          else if (value == Uncertain.INSTANCE)
          {
            if (relevance == null)
              return Uncertain.INSTANCE;
            uncertain = true;
            // uncertainFirst is set only when an uncertain value came before any unknown one, and
            // later decides between null and uncertain.
            if (!unknown)
              uncertainFirst = true;
          }

          if (m_Backwards)
            currentDate = tv.previousDate(currentDate);
          else
            currentDate = tv.nextDate(currentDate);
        }

        // The relevant range runs from the start date to the stopping date, inclusive of both, or
        // to the end of the timeline if nothing was found.
        if (m_Backwards)
          Relevance.setRelevance(relevance, 1,
                                 currentDate == null ? YearMonthDay.EARLIEST : currentDate,
                                 fromDate.add(Calendar.DAY_OF_MONTH, 1));
        else
          Relevance.setRelevance(relevance, 1, fromDate,
                                 currentDate == null ? YearMonthDay.LATEST : currentDate.add(Calendar.DAY_OF_MONTH, 1));
        // For example, searching forward with the condition null on day 1, uncertain on day 3 and
        // true on day 5 gives null. With uncertain on day 1 and null on day 3 the result is
        // uncertain, and only false values before day 5 return day 5.
        if (unknown && !uncertainFirst)
          return null;
        else if ((currentDate != null) && !uncertain)
          return currentDate;
        else
          return Uncertain.INSTANCE;
      }
    }
  }

  @Override
  public byte getValueType()
  {
    // date type
    return AttributeType.DATE;
  }

  @Override
  public boolean[] getTemporalSliceMask()
  {
    // Indicates that only the first slot is a temporal slice
    return new boolean[] {true, false};
  }

  @Override
  public String toString()
  {
    return "ExpressionWhen { fromDate = " + m_Left + // NOTRANS
           " ; condition = " + m_Right + // NOTRANS
           " ; backwards = " + m_Backwards + // NOTRANS
           " }"; // NOTRANS
  }

  private final boolean m_Backwards;
}
