package com.oracle.determinations.engine;

import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection of static methods for normalizing dates.
 */
public final class DateUtils
{
   private DateUtils()
   {
   }

   /**
    * Normalizes a date value. A {@link YearMonthDay} is returned as is; a
    * {@link TemporalValue} is rebuilt with each of its known values normalized.
    *
    * @param obj an instance of {@link YearMonthDay} or a {@link TemporalValue}.
    * @return a {@link YearMonthDay} or {@link TemporalValue}
    * @throws IllegalArgumentException if the object is of any other type
    */
   public static Object normalizeDate(Object obj)
   {
      if (obj instanceof YearMonthDay)
      {
         // A YearMonthDay is returned as the same object.
         return obj;
      }
      else if (obj instanceof TemporalValue)
      {
         TemporalValue tv =(TemporalValue) obj;
         // Index 0 is the base value before any change date; indices 1 to size-1 are change points
         // with dates.
         Object baseValue = tv.getValue(0);
         // Null and Uncertain pass through unchanged; only known values are normalized,
         // recursively.
         if (baseValue!=null && baseValue!=Uncertain.INSTANCE)
         {
            baseValue = normalizeDate(baseValue);
         }
         // Capacity is size-1 because the base value is not a change point, e.g. size 3 gives 2
         // change points.
         List<ChangePoint> changes = new ArrayList<ChangePoint> (tv.size() - 1);
         for (int idx=1; idx<tv.size(); ++idx)
         {
            Object changeValue = tv.getValue(idx);
            if (changeValue!=null && changeValue!=Uncertain.INSTANCE)
            {
               changeValue = normalizeDate(changeValue);
            }
            changes.add(new ChangePoint(tv.getDate(idx), changeValue));
         }
         return new TemporalValue(baseValue, changes);
      }
      else
      {
         throw new IllegalArgumentException("Object is not a YearMonthDay, it is a " + obj.getClass());
      }
   }

}
