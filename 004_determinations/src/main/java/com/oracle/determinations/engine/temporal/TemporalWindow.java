package com.oracle.determinations.engine.temporal;

import com.oracle.determinations.engine.ChangePoint;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.eval.Relevance;
import com.oracle.determinations.engine.eval.SliceEvaluator;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Builds temporal truth values that are true, uncertain or null wherever a value of that kind has
 * held long enough within a window. Contains only static methods.
 */
final public class TemporalWindow {   
   private TemporalWindow() {}
      
   /**
    * This function returns a temporal value that represents whether or not a truth value appears for durations of days consecutively.
    * @param v the temporal value to be examined for consecutive occurrence of the truth values
    * @param requiredDays the number of days for which the truth values must be present for the truth value to be true
    * @param windowSize the duration between the earliest consecutive truth value and the currently examined day
    */
   public static Object consecutiveDays(TemporalValue v, int requiredDays, int windowSize) {
      // A value with a single segment has no change dates to measure, so it is returned unchanged.
      if (v.size() > 1) {
         // Windows for each kind of run are OR-ed into a result that starts as false everywhere.
         Object result = Boolean.FALSE;
         // first examine the true segments
         result = applyConsecutiveMatches(result, Boolean.TRUE, findMatches(v, 0), Calendar.DATE, requiredDays, windowSize);
         // now examine the uncertain segments
         result = applyConsecutiveMatches(result, Uncertain.INSTANCE, findMatches(v, 1), Calendar.DATE, requiredDays, windowSize);
         // now examine the null segments
         result = applyConsecutiveMatches(result, null, findMatches(v, 2), Calendar.DATE, requiredDays, windowSize);
         return result;
      }
      else {
         return v.getValue(0);
      }
   }
   
   /**
    * This function returns a temporal value that represents whether or not a truth value appears for durations of hours consecutively.
    * @param v the temporal value to be examined for consecutive occurrence of the truth values
    * @param requiredHours the number of hours for which the truth values must be present for the truth value to be true
    * @param windowSize the duration between the earliest consecutive truth value and the currently examined hour
    */
   public static Object consecutiveHours(TemporalValue v, int requiredHours, int windowSize) {
      if (v.size() > 1) {
         Object result = Boolean.FALSE;
         // first examine the true segments
         result = applyConsecutiveMatches(result, Boolean.TRUE, findMatches(v, 0), Calendar.HOUR_OF_DAY, requiredHours, windowSize);
         // now examine the uncertain segments
         result = applyConsecutiveMatches(result, Uncertain.INSTANCE, findMatches(v, 1), Calendar.HOUR_OF_DAY, requiredHours, windowSize);
         // now examine the null segments
         result = applyConsecutiveMatches(result, null, findMatches(v, 2), Calendar.HOUR_OF_DAY, requiredHours, windowSize);
         return result;
      }
      else {
         return v.getValue(0);
      }
   }
   
   /**
    * This function returns a temporal value that represents whether or not a truth value appears for durations of minutes consecutively.
    * @param v the temporal value to be examined for consecutive occurrence of the truth values
    * @param requiredMinutes the number of minutes for which the truth values must be present for the truth value to be true
    * @param windowSize the duration between the earliest consecutive truth value and the currently examined minute
    */
   public static Object consecutiveMinutes(TemporalValue v, int requiredMinutes, int windowSize) {
      if (v.size() > 1) {
         Object result = Boolean.FALSE;
         // first examine the true segments
         result = applyConsecutiveMatches(result, Boolean.TRUE, findMatches(v, 0), Calendar.MINUTE, requiredMinutes, windowSize);
         // now examine the uncertain segments
         result = applyConsecutiveMatches(result, Uncertain.INSTANCE, findMatches(v, 1), Calendar.MINUTE, requiredMinutes, windowSize);
         // now examine the null segments
         result = applyConsecutiveMatches(result, null, findMatches(v, 2), Calendar.MINUTE, requiredMinutes, windowSize);
         return result;
      }
      else {
         return v.getValue(0);
      }
   }
   
   /**
    * This function returns a temporal value that represents whether or not a truth value appears for durations of seconds consecutively.
    * @param v the temporal value to be examined for consecutive occurrence of the truth values
    * @param requiredSeconds the number of seconds for which the truth values must be present for the truth value to be true
    * @param windowSize the duration between the earliest consecutive truth value and the currently examined second
    */
   public static Object consecutiveSeconds(TemporalValue v, int requiredSeconds, int windowSize) {
      if (v.size() > 1) {
         Object result = Boolean.FALSE;
         // first examine the true segments
         result = applyConsecutiveMatches(result, Boolean.TRUE, findMatches(v, 0), Calendar.SECOND, requiredSeconds, windowSize);
         // now examine the uncertain segments
         result = applyConsecutiveMatches(result, Uncertain.INSTANCE, findMatches(v, 1), Calendar.SECOND, requiredSeconds, windowSize);
         // now examine the null segments
         result = applyConsecutiveMatches(result, null, findMatches(v, 2), Calendar.SECOND, requiredSeconds, windowSize);
         return result;
      }
      else {
         return v.getValue(0);
      }
   }

   /**
    * This private method applies all the slices with truth value v to the result array
    */
   private static Object applyConsecutiveMatches(Object result, Object v, List<TemporalSlice> spans, int calendarField, int requiredDays, int windowSize) {
      final OrSlicer joiner = OrSlicer.INSTANCE;
      for (int idx = 0; idx < spans.size(); idx++) {
         final TemporalSlice slice = spans.get(idx);
         // A segment is skipped only when its compatible run is bounded on both sides and shorter
         // than required. Runs that are open at either end are always used. requiredDays holds the
         // count in units of calendarField.
         if (slice.m_MatchDays < requiredDays && slice.m_MatchBase != null && slice.m_MatchEnd != null) { // match of true values must be larger than required amount of days
            continue;
         } 
         final ArrayList<ChangePoint> matchChanges = new ArrayList<>();
         Object startValue = Boolean.FALSE; // by default, before any segments start, the event is not consecutive.
         // A segment starting at EARLIEST takes value v from the start, so it gets no window start
         // point.
         if (slice.isOpenStarted) {
            startValue = v;
         }
         else {
            YearMonthDay windowStart;
            if (slice.m_MatchBase == null) {
               // if the segment doesn't have a matching predecessor, we need to start immediately after it
               windowStart = slice.m_BaseTime.add(calendarField, 1);
            }
            else {
               // otherwise, a whole bunch of matching segments must precede it. (e.g. true, true, true, ...)
               // the window starts at the later of one field after the segment start and the required amount after the match start.
               final YearMonthDay minSlice = slice.m_BaseTime.add(calendarField, 1);
               // Example in days: the run starts Jan 1, the segment starts Jan 3, and requiredDays
               // is 5. minSlice is Jan 4 and minMatch is Jan 6, so the window opens on Jan 6.
               final YearMonthDay minMatch = slice.m_MatchBase.add(calendarField, requiredDays);
               if (minSlice.compareTo(minMatch) > 0)
                  windowStart = minSlice;
               else
                  windowStart = minMatch;
            }
            matchChanges.add(new ChangePoint(windowStart, v));
         }
         // An open-ended segment keeps value v through to LATEST.
         if (!slice.isOpenEnded) {
            YearMonthDay windowEnd;
            if (slice.m_MatchEnd == null) {
               // if the match runs to the end, the window closes windowSize fields after the segment ends.
               windowEnd = slice.m_EndTime.add(calendarField, windowSize);
            }
            else {
               final YearMonthDay maxSlice = slice.m_EndTime.add(calendarField, windowSize);
               // Example in days: the run ends Jan 20, windowSize is 10 and requiredDays is 5,
               // giving Jan 26. The segment ends Jan 15, giving Jan 25. The earlier date, Jan 25,
               // closes the window.
               final YearMonthDay maxMatch = slice.m_MatchEnd.add(calendarField, windowSize - requiredDays + 1);
               if (maxSlice.compareTo(maxMatch) < 0) {
                  windowEnd = maxSlice;
               }
               else {
                  windowEnd = maxMatch;
               }
            }
            matchChanges.add(new ChangePoint(windowEnd, Boolean.FALSE));
         }
         // Holds at most two change points: one where the window opens and one where it closes.
         final TemporalValue matchSlice = new TemporalValue(startValue, matchChanges);
         // Each window is OR-ed into the accumulated result, so overlapping windows combine under
         // the three-valued OR of OrSlicer.
         result = TemporalEvaluation.evaluateWithSlices(null, new Object[]{ matchSlice, result }, null, joiner);
      }
      return result;
   }

   /**
    * This private method determines whether the value matches the mode (0 = true, 1 = uncertain, 2 = null).
    */
   private static boolean valueMatches(Object v, int mode) {
      // These are identity comparisons. Only the Boolean.TRUE constant and Uncertain.INSTANCE
      // match; a separate Boolean instance holding true does not.
      return (v == Boolean.TRUE && mode == 0)
             || (v == Uncertain.INSTANCE && mode == 1)
             || (v == null && mode == 2);
   }

   /**
    * Inspects the TemporalSlices and identify slices with a specific truth value (matching mode).
    * This procedure is preprocessing for applyConsecutiveMatches, which needs to apply all the slices
    * with truth value v to the result array.
    */
   private static List<TemporalSlice> findMatches(TemporalValue v, int mode) {
      // Creates one TemporalSlice per segment whose value matches mode, keeping the segments in
      // order.
      final ArrayList<TemporalSlice> result = new ArrayList<>();
      final int count = v.size();
      for (int idx = 0; idx < count; idx++) {
         if (valueMatches(v.getValue(idx), mode)) {
            final TemporalSlice slice = new TemporalSlice(v, idx);
            result.add(slice);
         }
      }
      return result;
   }

   /**
    * This private class holds the boundaries of a segment and of the run of
    * compatible values surrounding it.
    */
   private static final class TemporalSlice {
      final YearMonthDay m_BaseTime; // the time at which the value becomes active.
      final YearMonthDay m_EndTime; // the time at which the value becomes inactive.
      final boolean isOpenStarted; // true, if the associated slice starts at the earliest point in time.
      final boolean isOpenEnded; // true, if the associated slice runs to the latest point in time.
      final YearMonthDay m_MatchBase; // the time that marks the start of the segment with equal truth values (e.g. [true, true, true]).
      final YearMonthDay m_MatchEnd; // the time that marks the end of the segment with equal truth values (e.g. [true, true, true]).
      final int m_MatchDays; // the number of days that have the same truth values.

      /**
       * Segment 0 has no start date and the last segment has no end date. Both are marked open
       * instead.
       */
      TemporalSlice(TemporalValue v, int idx) {
         final Object sliceValue = v.getValue(idx);
         final int count = v.size();
         if (idx > 0) {
            m_BaseTime = v.getDate(idx);
            isOpenStarted = false;
         }
         else {
            m_BaseTime = null;
            isOpenStarted = true;
         }
         if (idx == v.size() - 1) {
            isOpenEnded = true;
            m_EndTime = null;
         }
         else {
            isOpenEnded = false;
            m_EndTime = v.getDate(idx + 1);
         }
         int matchStart;
         // matchStart stops on the first segment of the compatible run that contains idx. matchEnd
         // stops one past the run's last segment.
         for (matchStart = idx; matchStart > 0
            && compatibleValue(sliceValue, v.getValue(matchStart - 1)); matchStart--);
         int matchEnd;
         for (matchEnd = idx + 1; matchEnd < count
            && compatibleValue(sliceValue, v.getValue(matchEnd)); matchEnd++);

        // setting the values for match base and match end.
        // if the matchStart == 0, set the value to null, 
        // i.e. matchbase is null
        if (matchStart > 0) {
           m_MatchBase = v.getDate(matchStart);
        }
        else {
           m_MatchBase = null; 
        }
        
        // if the matchEnd == size, set the value to null,
        // i.e. m_MatchEnd = null
        if (matchEnd < count) {
            m_MatchEnd = v.getDate(matchEnd);
        }
        else {
            m_MatchEnd = null;
        }
        
        // A run that is open at either end has no measurable length, so m_MatchDays is 0.
        if (m_MatchBase == null || m_MatchEnd == null) {
            m_MatchDays = 0;
        }
        else {
            m_MatchDays = m_MatchEnd.dayDelta(m_MatchBase);
        }
      }

      /**
       * This private method determines whether two values are compatible
       */
      private static boolean compatibleValue(Object a, Object b) {
         // This test is not symmetric. A null segment's run takes in true and uncertain
         // neighbours, an uncertain one takes in true, and a true one takes in only true. False,
         // or any other value, ends every run.
         if (a == Boolean.TRUE) {
            return (b == Boolean.TRUE);
         }
         else if (a == null) {
            return (b == Boolean.TRUE) || (b == null) || (b == Uncertain.INSTANCE);
         }
         else if (a == Uncertain.INSTANCE) {
            return (b == Boolean.TRUE) || (b == Uncertain.INSTANCE);
         }
         else {
            return false;
         }
      }
   }

   private static final class OrSlicer implements SliceEvaluator {
      /**
       * The slicer is stateless, so one shared instance serves every call. The relevance argument
       * is ignored.
       */
      static final OrSlicer INSTANCE = new OrSlicer();

      @Override
      public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate, Object[] params, Relevance[] relevance) {
         final Object a = params[0];
         final Object b = params[1];
         // Three-valued OR: TRUE if either side is TRUE; otherwise null if either is null;
         // otherwise uncertain if either is uncertain; otherwise FALSE.
         if (a == Boolean.TRUE || b == Boolean.TRUE) {
            return Boolean.TRUE;
         }
         else if ((a != null && b != null)) {
            if (a == Uncertain.INSTANCE || b == Uncertain.INSTANCE) {
               return Uncertain.INSTANCE;
            }
            else {
               return Boolean.FALSE;
            }
         }
         else {
            return null;
         }
      }
   }
}
