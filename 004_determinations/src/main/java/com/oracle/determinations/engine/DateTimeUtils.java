/*
 * Normalizes date-time values by truncating them to whole seconds, either directly or for each
 * value inside a TemporalValue, and rejects dates outside the engine's supported range.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.ExpressionDateTimeConstant;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class DateTimeUtils {
   private DateTimeUtils() {
   }

   /**
    * Null and Uncertain.INSTANCE are returned unchanged, and any type other than Date or
    * TemporalValue throws.
    */
   public static Object normalizeDateTime(Object value) {
      if(value != null && value != Uncertain.INSTANCE) {
         if(value instanceof Date) {
            Date cal = (Date)value;
            if(!cal.before(ExpressionDateTimeConstant.EARLIEST_VALUE) && !cal.after(ExpressionDateTimeConstant.LATEST_VALUE)) {
               // truncate to whole seconds, rounding down for times before the epoch
               long ms = cal.getTime() % 1000L;
               long newTime;
               // The remainder keeps the sign of the time. For 1500 ms it is 500, giving 1000. For
               // -1500 ms it is -500, giving -1500 - (1000 - 500) = -2000, the earlier whole
               // second.
               if(ms == 0L) {
                  newTime = cal.getTime();
               } else if(ms > 0L) {
                  newTime = cal.getTime() - ms;
               } else {
                  newTime = cal.getTime() - (1000L + ms);
               }

               return new Date(newTime);
            } else {
               throw new IllegalArgumentException("Value is outside the valid date range (0001-01-02T00:00:00Z to 9999-09-08T23:59:59Z)");
            }
         } else if(value instanceof TemporalValue) {
            TemporalValue tv = (TemporalValue)value;
            // Index 0 holds the base value and later indices hold change points, so each change
            // date is kept while its value is normalized recursively.
            List cps = new ArrayList(tv.size() - 1);
            Object baseVal = normalizeDateTime(tv.getValue(0));

            for(int i = 1; i < tv.size(); ++i) {
               cps.add(new ChangePoint(tv.getDate(i), normalizeDateTime(tv.getValue(i))));
            }

            return new TemporalValue(baseVal, cps);
         } else {
            throw new IllegalArgumentException("Object is not a Date, it is a " + value.getClass());
         }
      } else {
         return value;
      }
   }
}
