/*
 * Validates year-month-day values against the supported range and returns fresh copies, either of
 * a single YearMonthDay or of each value inside a TemporalValue.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.ArrayList;
import java.util.List;

public final class DateUtils {
   private DateUtils() {
   }

   public static Object normalizeDate(Object value) {
      if(value instanceof YearMonthDay) {
         YearMonthDay ymd = (YearMonthDay)value;
         if(ymd.before(YearMonthDay.EARLIEST) || ymd.after(YearMonthDay.LATEST)) {
            throw new IllegalArgumentException("Value is outside the valid year, month and day range (0001-01-02 to 9999-09-08)");
         }

         // Rebuilding from getYearMonthDay() gives the caller a new instance rather than the
         // argument itself.
         return new YearMonthDay(ymd.getYearMonthDay());
      } else if(value instanceof TemporalValue) {
         TemporalValue tv = (TemporalValue)value;
         Object baseValue = tv.getValue(0);
         // Null and Uncertain.INSTANCE are kept as they are inside a temporal value, because
         // normalizeDate accepts only a YearMonthDay or a TemporalValue.
         if(baseValue != null && baseValue != Uncertain.INSTANCE) {
            baseValue = normalizeDate(baseValue);
         }

         List changes = new ArrayList(tv.size() - 1);

         for(int idx = 1; idx < tv.size(); ++idx) {
            Object changeValue = tv.getValue(idx);
            if(changeValue != null && changeValue != Uncertain.INSTANCE) {
               changeValue = normalizeDate(changeValue);
            }

            changes.add(new ChangePoint(tv.getDate(idx), changeValue));
         }

         return new TemporalValue(baseValue, changes);
      } else {
         throw new IllegalArgumentException("Object is not a YearMonthDay, it is a " + value.getClass());
      }
   }
}
