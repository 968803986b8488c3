package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * Tests whether a boolean condition holds for at least a required number of days between two
 * dates. The days can be counted in total or, with m_SequentialDays, only as one consecutive run.
 */
public final class PremiseIntervalConditionTest
 extends IntervalExpression
{
 private final boolean m_SequentialDays;
 public PremiseIntervalConditionTest(boolean sequentialDays,
                                     Expression startDateExpr, Expression endDateExpr,
                                     Expression requiredNumberOfDaysExpr, 
                                     Expression conditionExpr)
 {
  super(startDateExpr, endDateExpr, requiredNumberOfDaysExpr, conditionExpr);
  byte startType = startDateExpr.getValueType();
  byte endType = endDateExpr.getValueType();
  // Value type bits: 0x10 date, 0xc numeric, 1 boolean
  if((startType & AttributeType.DATE) == 0)
  {
   throw new IllegalArgumentException("Cannot perform PremiseIntervalConditionTest for startDateExpr with type " +
                                      AttributeType.toString(startDateExpr.getValueType()) + ": " +
                                      startDateExpr.toString());
  } // end of if((startType & AttributeType.DATE) == 0)
  if((endType & AttributeType.DATE) == 0)
  {
   throw new IllegalArgumentException("Cannot perform PremiseIntervalConditionTest for endDateExpr with type " +
                                      AttributeType.toString(endDateExpr.getValueType()) + ": " + 
                                      endDateExpr.toString());
  } // end of if((endType & AttributeType.DATE) == 0)
  // Either numeric bit is enough for the day count.
  if((requiredNumberOfDaysExpr.getValueType() & AttributeType.NUMBER_OR_CURRENCY) == 0)
  {
   throw new IllegalArgumentException("Cannot perform PremiseIntervalConditionTest for requiredNumberOfDaysExpr" +
                                      " with type " + 
                                      AttributeType.toString(requiredNumberOfDaysExpr.getValueType()) + ": " +
                                      requiredNumberOfDaysExpr.toString());
  } // end of if((requiredNumberOfDaysExpr.getValueType() & AttributeType.NUMBER_OR_CURRENCY) == 0)
  // The condition must be exactly boolean; having the boolean bit among others is not enough.
  if(conditionExpr.getValueType() != AttributeType.BOOLEAN)
  {
   throw new IllegalArgumentException("Cannot perform PremiseIntervalConditionTest for conditionExpr with type " +
                                      AttributeType.toString(conditionExpr.getValueType()) + ": " + 
                                      conditionExpr.toString());
  } // end of if(conditionExpr.getValueType() != AttributeType.BOOLEAN)
  m_SequentialDays = sequentialDays;
 } // end of PremiseIntervalConditionTest(...)

 /**
  * At least one day, not necessarily consecutive, on which the condition holds.
  */
 public static Expression newIntervalSometimes(Expression startDate, Expression endDate, Expression condition)
 {
  return new PremiseIntervalConditionTest(false, startDate, endDate, ExpressionNumberConstant.ONE, condition);
 } // end of newIntervalSometimes(...)
 
 /**
  * Built as NOT (at least one day where NOT condition).
  */
 public static Expression newIntervalAlways(Expression startDate, Expression endDate, Expression condition)
 {
  return new PremiseNot(new PremiseIntervalConditionTest(false, startDate, endDate, ExpressionNumberConstant.ONE,
                                                         new PremiseNot(condition)));
 } // end of newIntervalAlways(...)
 
 public byte getValueType()
 {
  return AttributeType.BOOLEAN;
 } // end of getValueType()

 
 /**
  * The condition is not sliced, so params[3] may arrive as a whole TemporalValue to be scanned
  * across the interval.
  */
 public boolean[] getTemporalSliceMask()
 {
  return new boolean[] { true, true, true, false };
 } // end of getTemporalSliceMask()

 public Object evaluateSliceInterval(EntityInstance scope, YearMonthDay sliceStartDate, YearMonthDay sliceEndDate,
                                     YearMonthDay intervalStartDate, YearMonthDay intervalEndDate, Object[] params,
                                     Relevance[] relevance)
 {
  // Set up relevance metadata
  Relevance.setRelevance(relevance, 2, sliceStartDate, sliceEndDate);
  // If the day count is Uncertain, the result is returned without marking the condition relevant.
  // If it is unknown, the condition is marked relevant over the interval.
  if(params[2] == Uncertain.INSTANCE)
  {
   return Uncertain.INSTANCE;
  } // end of if(params[2] == Uncertain.INSTANCE)
  else if(params[2] == null)
  {
   Relevance.setRelevance(relevance, 3, intervalStartDate, intervalEndDate);
   return null;
  } // end of else if(params[2] == null)
  Double daysObject = (Double)params[2];
  // Fractional day counts are truncated toward zero, so 2.7 becomes 2.
  int days = daysObject.intValue();
  // Zero days over an empty interval is TRUE at once, and the condition is not marked relevant.
  if(intervalEndDate.equals(intervalStartDate) && (days == 0))
  {
   return Boolean.TRUE;
  } // end of if(intervalEndDate.equals(intervalStartDate) && (days == 0))
  // Set up relevance metadata
  Relevance.setRelevance(relevance, 3, intervalStartDate, intervalEndDate);
  long dayDifference = intervalEndDate.dayDelta(intervalStartDate);
  // More days than the interval holds can never be met. For example, a 10-day interval with days =
  // 11 gives FALSE.
  if(days > dayDifference)
  {
   return Boolean.FALSE;
  } // end of if(days > dayDifference)
  // A non-temporal condition is constant over the interval, so its value is the answer.
  if(params[3] == null)
  {
   return null;
  } // end of if(params[3] == null)
  else if(params[3].equals(Uncertain.INSTANCE))
  {
   return Uncertain.INSTANCE;
  } // end of else if(params[3].equals(Uncertain.INSTANCE))
  else if(params[3].equals(Boolean.TRUE))
  {
   return Boolean.TRUE;
  } // end of else if(params[3].equals(Boolean.TRUE))
  else if(params[3].equals(Boolean.FALSE))
  {
   return Boolean.FALSE;
  } // end of else if(params[3].equals(Boolean.FALSE))
  else
  {
   TemporalValue tv = (TemporalValue)params[3];
   if(m_SequentialDays)
   {
    return executeSliceSequential(intervalStartDate, intervalEndDate, days, tv);
   } // end of if(m_SequentialDays)
   else
   {
    return executeSliceUnordered(intervalStartDate, intervalEndDate, days, tv);
   } // end of else
  } // end of else
 } // end of evaluateSliceInterval(...)

 public String toString()
 {
  return "PremiseIntervalConditionTest { startDate = " + m_SubExpressions[0] +
         " ; endDate = " + m_SubExpressions[1] +
         " ; requiredNumberOfDays = " + m_SubExpressions[2] +
         " ; condition = " + m_SubExpressions[3] +
         " ; sequentialDays = " + m_SequentialDays + '}';
 } // end of toString()

 /**
  * Slides a window spanning `days` days across the change points of tv. The result is TRUE if some
  * window holds only true slices. Otherwise it is unknown if some window without false slices
  * holds unknown values, then Uncertain on the same test, else FALSE.
  */
 private static Object executeSliceSequential(YearMonthDay startDate, YearMonthDay endDate, int days,
                                              TemporalValue tv)
 {
  YearMonthDay windowStart = startDate;
  TemporalWindowSliceCounter sliceCount = new TemporalWindowSliceCounter();
  boolean possiblyUncertain = false;
  boolean possiblyUnknown = false;
  Object val;
  YearMonthDay windowEnd = windowStart;
  // Fill the initial window of the required number of days
  while(windowEnd.dayDelta(windowStart) < days)
  {
   val = tv.valueAtDate(windowEnd);
   // Counts here are per slice, not per day; only whether each count is zero matters.
   sliceCount.countValue(val, 1);
   windowEnd = tv.nextDate(windowEnd);
   // A null nextDate means no further change, so the window end is clamped to the interval end.
   if((windowEnd == null) || windowEnd.after(endDate))
   {
    windowEnd = endDate;
   } // end of if((windowEnd == null) || windowEnd.after(endDate))
  } // end of while(windowEnd.dayDelta(windowStart) < days)
  YearMonthDay nextChangePoint;
  Object scrolledOutValue;
  Object scrolledInValue;
  // Slide the window across the interval
  while(endDate.dayDelta(windowStart) >= days)
  {
   if(sliceCount.trueSlices != 0)
   {
    if((sliceCount.falseSlices == 0) &&
       (sliceCount.uncertainSlices == 0) &&
       (sliceCount.unknownSlices == 0))
    {
     return Boolean.TRUE;
    } // end of if((sliceCount.falseSlices == 0) && ...)
   } // end of if(sliceCount.trueSlices != 0)
   // Within one window, unknown outranks Uncertain, and possiblyUnknown also wins at the end.
   if(sliceCount.falseSlices == 0)
   {
    if(sliceCount.unknownSlices != 0)
    {
     possiblyUnknown = true;
    } // end of if(sliceCount.unknownSlices != 0)
    else if(sliceCount.uncertainSlices != 0)
    {
     possiblyUncertain = true;
    } // end of else if(sliceCount.uncertainSlices != 0)
   } // end of if(sliceCount.falseSlices == 0)
   nextChangePoint = tv.nextDate(windowStart);
   if(nextChangePoint != null)
   {
    // If the window still spans `days` days after dropping its first slice, drop that slice and
    // move the start without extending the end.
    if(windowEnd.dayDelta(nextChangePoint) >= days)
    {
     scrolledOutValue = tv.valueAtDate(windowStart);
     sliceCount.countValue(scrolledOutValue, -1);
     windowStart = nextChangePoint;
     continue;
    } // end of if(windowEnd.dayDelta(nextChangePoint) >= days)
    else if(windowEnd.equals(endDate))
    {
     break; // while(endDate.dayDelta(windowStart) >= days)
    } // end of else if(windowEnd.equals(endDate))
   } // end of if(nextChangePoint != null)
   else
   {
    // tv is constant from windowStart onward, so no later window can differ.
    break; // while(endDate.dayDelta(windowStart) >= days)
   } // end of else
   // Otherwise extend the window by the next slice.
   scrolledInValue = tv.valueAtDate(windowEnd);
   sliceCount.countValue(scrolledInValue, 1);
   windowEnd = tv.nextDate(windowEnd);
   if((windowEnd == null) || windowEnd.after(endDate))
   {
    windowEnd = endDate;
   } // end of if((windowEnd == null) || windowEnd.after(endDate))
  } // end of while(endDate.dayDelta(windowStart) >= days)
  if(possiblyUnknown)
  {
   return null;
  } // end of if(possiblyUnknown)
  else if(possiblyUncertain)
  {
   return Uncertain.INSTANCE;
  } // end of else if(possiblyUncertain)
  else
  {
   return Boolean.FALSE;
  } // end of else
 } // end of executeSliceSequential(...)
 
 /**
  * Totals the days per value over the interval and returns TRUE as soon as the true days reach
  * `days`. With days = 5: 3 true and 2 unknown days give null, 3 true and 2 uncertain days give
  * Uncertain, and 3 true days alone give FALSE.
  */
 private static Object executeSliceUnordered(YearMonthDay startDate, YearMonthDay endDate, int days,
                                             TemporalValue tv)
 {
  TemporalWindowSliceCounter sliceCounter = new TemporalWindowSliceCounter();
  Object currentVal;
  YearMonthDay current;
  YearMonthDay next;
  // Each slice is weighted by its length in days, and the end date is not counted.
  for(current = startDate; !current.equals(endDate); current = next)
  {
   next = tv.nextDate(current);
   if((next == null) || next.after(endDate))
   {
    next = endDate;
   } // end of if((next == null) || next.after(endDate))
   currentVal = tv.valueAtDate(current);
   sliceCounter.countValue(currentVal, next.dayDelta(current));
   if(sliceCounter.trueSlices >= days)
   {
    return Boolean.TRUE;
   } // end of if(sliceCounter.trueSlices >= days)
  } // end of for(current = startDate; ...; current = next)
  // Unknown outranks Uncertain: if unknown days could make up the count, the answer is unknown.
  if((sliceCounter.unknownSlices + sliceCounter.trueSlices) >= days)
  {
   return null;
  } // end of if((sliceCounter.unknownSlices + sliceCounter.trueSlices) >= days)
  if((sliceCounter.unknownSlices + sliceCounter.trueSlices + sliceCounter.uncertainSlices) >=
     days)
  {
   return Uncertain.INSTANCE;
  } // end of if((sliceCounter.unknownSlices + sliceCounter.trueSlices + sliceCounter.uncertainSlices) >= days)
  return Boolean.FALSE;
 } // end of executeSliceUnordered(...)
 
 /**
  * Tallies values by kind. Sequential use counts slices and decrements them as the window moves;
  * unordered use counts days.
  */
 private final static class TemporalWindowSliceCounter
 {
  public int trueSlices = 0;
  public int uncertainSlices = 0;
  public int falseSlices = 0;
  public int unknownSlices = 0;
  
  public void countValue(Object val, int count)
  {
   // Values other than null, Uncertain, TRUE and FALSE are not counted.
   if(val == null)
   {
    unknownSlices += count;
   } // end of if(val == null)
   else if(val == Uncertain.INSTANCE)
   {
    uncertainSlices += count;
   } // end of else if(val == Uncertain.INSTANCE)
   else if(val.equals(Boolean.TRUE))
   {
    trueSlices += count;
   } // end of else if(val.equals(Boolean.TRUE))
   else if(val.equals(Boolean.FALSE))
   {
    falseSlices += count;
   } // end of else if(val.equals(Boolean.FALSE))
  } // end of countValue(...)
  
 } // end of class TemporalWindowSliceCounter
 
} // end of class PremiseIntervalConditionTest
