package com.oracle.determinations.engine.temporal;

import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * A Slicer is a useful class that lets you iterate through the slices of the arguments you pass to it.
 * 
 */
public final class TemporalSlicer {
   private final Object[] m_Values;
   private final boolean[] m_SliceMask;

   private final int[] m_Indices;
   private YearMonthDay m_SliceStart;
   private YearMonthDay m_SliceEnd;
   /**
    * Slicing stops once a slice start reaches this date. It stays LATEST until resetToInterval
    * narrows it.
    */
   private YearMonthDay m_LastDateToSlice;
   
   /**
    * Creates a slicer from a list of arguments in which all temporal values will be considered.
    * @param m_Values the values that we want to slice.
    */
   public TemporalSlicer(Object[] m_Values) {
      this(m_Values, null);
   }
   
   /**
    * Creates a slicer of the specified values; the slice mask enables us to skip certain temporal arguments.
    * @param m_Values the values that we want to slice.
    * @param m_SliceMask a temporal value is only active if it has a true value in this index. If m_SliceMask is null then all TemporalValue parameters are active
    */
   public TemporalSlicer(Object[] m_Values, boolean[] m_SliceMask) {
      this.m_Values = m_Values;
      this.m_SliceMask = m_SliceMask;
      this.m_Indices = new int[ m_Values.length ];
      // A null start tells next() that iteration has not begun and must start from EARLIEST with
      // all indices at 0.
      m_SliceStart = null;
      m_SliceEnd = null;
      m_LastDateToSlice = YearMonthDay.LATEST;
   }
   
   /**
    * Resets the slicer to start iterating through the specified interval.
    * @param startDate the date to begin slicing from
    * @param endDate the date at which slicing must end
    */
   public void resetToInterval(YearMonthDay startDate, YearMonthDay endDate) {
      for (int i = 0; i < m_Values.length; i++) {
          if (!(m_Values[ i ] instanceof TemporalValue && (m_SliceMask == null || m_SliceMask[ i ]))) {
             m_Indices[ i ] = 0;
          }
          else {
             final TemporalValue tv = (TemporalValue) m_Values[ i ];
             int startIndex;
             // Stops on the segment before the first change at or after startDate. When a change
             // falls exactly on startDate, the index is one behind, and the first next() call
             // advances it.
             for (startIndex = 0; startIndex + 1 < tv.size()
                      && tv.getDate(startIndex + 1).before(startDate); startIndex++);
             m_Indices[ i ] = startIndex;
         }
      }
      m_SliceStart = startDate;
      // A null end keeps the first next() call from replacing startDate with a previous slice end.
      m_SliceEnd = null;
      m_LastDateToSlice = endDate;
   }
   
   /**
    * Advances the slicer to the next slice by returning true. Once you've sliced the last slice,
    * this method returns false.
    * @return true if there is another slice, false if we sliced the last slice (which could have been the first)
    */
   public boolean next() {
      if (m_SliceStart == null) {
         for (int i = 0; i < m_Values.length; i++) {
            m_Indices[ i ] = 0;
         }
         m_SliceStart = YearMonthDay.EARLIEST;
      }
      if (m_SliceEnd != null) {
         // Each slice starts where the previous one ended.
         m_SliceStart = m_SliceEnd;
      }
      // A start at or past the last date yields no further slice. An interval whose start is not
      // before its end therefore yields none.
      if (m_SliceStart.before(m_LastDateToSlice)) {
         YearMonthDay nextDate = m_LastDateToSlice;
         for (int i = 0; i < m_Values.length; i++) {
            YearMonthDay currentNextDate;
            if (m_Values[ i ] instanceof TemporalValue && (m_SliceMask == null || m_SliceMask[ i ])) {
               final TemporalValue tv = (TemporalValue) m_Values[ i ];
               // One step per call is enough, because each slice ends at the earliest change among
               // all active values. No value passes more than one change within a slice.
               if (m_Indices[ i ] + 1 < tv.size() && !tv.getDate(m_Indices[ i ] + 1).after(m_SliceStart)) {
                  m_Indices[ i ]++;
               }
               // A value in its last segment has no further change, so it does not limit the slice
               // end.
               if (m_Indices[ i ] + 1 == tv.size()) {
                  currentNextDate = m_LastDateToSlice;
               }
               else {
                  currentNextDate = tv.getDate(m_Indices[ i ] + 1);
                  if (currentNextDate.after(m_LastDateToSlice)) {
                     currentNextDate = m_LastDateToSlice;
                  }
               }
               if (currentNextDate.before(nextDate)) {
                  nextDate = currentNextDate;
               }
            }
         }
         // Example: A changes on Feb 1 and B on Mar 1, with no reset. The slices are EARLIEST to
         // Feb 1, Feb 1 to Mar 1, and Mar 1 to LATEST, and the next call returns false.
         m_SliceEnd = nextDate;
         return true;
      }
      else {
         return false;
      }
   }
   
   /**
    * Returns the start date of the current slice. The returned date is guaranteed to be between (inclusively)
    * the earliest point in time and the end date of the last returned slice.
    */
   public YearMonthDay getSliceStart() {
      return m_SliceStart;
   }   
   
   /**
    * Returns the end date of the current slice. The returned date is guaranteed to be between (inclusively)
    * the value of getSliceStart() and the latest point in time. 
    */
   public YearMonthDay getSliceEnd() {
      return m_SliceEnd;
   }
   
   /**
    * Returns the parameter at the specified index.
    * @param index the index of the parameter requested
    * @return the value of the parameter at the specified index.
    */
   public Object getValue(int index) {
      // Uses the same activity test as next(), so masked temporal values are returned whole.
      if (m_Values[ index ] instanceof TemporalValue && (m_SliceMask == null || m_SliceMask[ index ])) {
         // return the value that corresponds to the currently selected slice (in case the parameter is temporal)
         final TemporalValue tv = (TemporalValue) m_Values[ index ];
         return tv.getValue(m_Indices[ index ]); 
      }
      else {
         // return the non-temporal value (might be a temporal value that is not to be sliced).
         return m_Values[ index ]; 
      }
   }
}
