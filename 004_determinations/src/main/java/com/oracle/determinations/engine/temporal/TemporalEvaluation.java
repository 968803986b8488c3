package com.oracle.determinations.engine.temporal;

import com.oracle.determinations.engine.ChangePoint;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.eval.Relevance;
import com.oracle.determinations.engine.eval.SliceEvaluator;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.ArrayList;

/**
 * A utility class to work with temporal evaluations.
 * 
 */
public final class TemporalEvaluation {
   /**
    * Static helpers only; never instantiated.
    */
   private TemporalEvaluation() {}

   /**
    * Compares two values for difference. It handles the nulls
    * for us.
    */
   private static boolean valuesDifferent(Object a, Object b) {
      // Identical references, including two nulls, count as equal. equals is only reached when
      // both values are non-null.
      if (a == b) {
         return false;
      }
      if (a == null || b == null) { // at least one of them is non-null
         return true;  // at this point a != b and one of them is non-null and thus the two values are different.
      }
      return !a.equals(b);
   }
   
   /**
    * Evaluates a list of arguments using a slice evaluator.
    * @param instance the instance in which this slice is being evaluated
    * @param params the parameters to be sliced
    * @param sliceMask a TemporalValue parameter is only active if it has a true value in this index. If sliceMask is null then all TemporalValue parameters are active
    * @param evaluator the slice evaluator that should be used
    * @return the evaluated result
    */
   public static Object evaluateWithSlices(EntityInstance instance, Object[] params, boolean[] sliceMask, SliceEvaluator evaluator) {
      // Splits time at every change date of the active temporal parameters and evaluates each
      // slice once. Example: A changes on Feb 1 and B on Mar 1, which gives the slices EARLIEST to
      // Feb 1, Feb 1 to Mar 1, and Mar 1 to LATEST.
      final int count = params.length;
      boolean bAnyTemporal = false;
      ArrayList<ChangePoint> changePoints = null;
      Object baseValue = null;
      for (int idx = 0; idx < count; idx++) {
         // A mask shorter than params leaves the remaining indices active. This test must stay
         // identical to the one that fills isTemporalParam.
         bAnyTemporal |= (sliceMask == null || sliceMask.length <= idx || sliceMask[idx]) && (params[idx] instanceof TemporalValue);
      }
      // If none of the arguments are temporal, then we just evaluate the expression normally.
      
      if (!bAnyTemporal) {
         // its not temporal, just use the earliest and latest date so that the evaluator can avoid expanding the args
         return evaluator.evaluateSlice(instance, YearMonthDay.EARLIEST, YearMonthDay.LATEST, params, null);
      }
      else { // it contains at least some temporal values, so evaluate every distinct slice
         // currentIndices holds, for each parameter, the segment in effect for the current slice.
         // All parameters start at segment 0.
         final int[] currentIndices = new int[count];
         final boolean[] isTemporalParam = new boolean[count];
         for (int idx = 0; idx < count; idx++) {
            isTemporalParam[idx] = (sliceMask == null || sliceMask.length <= idx || sliceMask[idx]) && (params[idx] instanceof TemporalValue);
            currentIndices[idx] = 0;
         }
         
         boolean bFoundNext = false;
         YearMonthDay currentDateStamp = null;
         Object lastValue = null;
         Object[] slice = new Object[count];
         
         do {
            bFoundNext = false;
            YearMonthDay minNextDateStamp = null;
            for (int idx = 0; idx < count; idx++) {
               Object v;
               if (isTemporalParam[idx]) {
                  v = ((TemporalValue) params[idx]).getValue(currentIndices[idx]);
               }
               else {
                  v = params[idx];
               }
               slice[idx] = v;
            }
         
            // The next slice boundary is the earliest upcoming change date among the active
            // parameters. When no parameter has a further change, bFoundNext stays false, and this
            // slice runs to LATEST and is the last one.
            for (int idx = 0; idx < count; idx++) {
               if (isTemporalParam[idx]) {
                  final int slotIdx = currentIndices[idx];
                  if (slotIdx + 1 < ((TemporalValue) params[idx]).size()) {
                     final YearMonthDay nextDateStamp = ((TemporalValue) params[idx]).getDate(slotIdx + 1);
                     if (!bFoundNext) {
                        bFoundNext = true;
                        minNextDateStamp = nextDateStamp;
                     }
                     else if (nextDateStamp.before(minNextDateStamp)) {
                        minNextDateStamp = nextDateStamp;
                     }
                  }
               }
            }
            // Only the first slice starts at EARLIEST, because currentDateStamp is still null at
            // that point.
            final Object sliceResult = evaluator.evaluateSlice(instance,
                  (currentDateStamp == null) ? YearMonthDay.EARLIEST : currentDateStamp,
                  (minNextDateStamp == null) ? YearMonthDay.LATEST  : minNextDateStamp,
                  slice, null);
         
         
            // The evaluator may itself return a temporal value. Its change points that fall inside
            // this slice are copied over.
            if (sliceResult instanceof TemporalValue) {
               final TemporalValue temporalSlice = (TemporalValue) sliceResult;
               if (currentDateStamp == null) {
                  // this is the base value of the changepoint list.
                  baseValue = temporalSlice.getValue(0);
                  // You have to add changepoints if the evaluation of a TemporalValue revealed changepoints.
                  for (int idx = 1; idx < temporalSlice.size(); idx++) {
                     final YearMonthDay d = temporalSlice.getDate(idx);
                     // Dates at or after the next boundary are left for the following slices to
                     // record.
                     if (bFoundNext && !d.before(minNextDateStamp)) {
                        // this changepoint is found in another slice so we can skip it.
                        break;
                     }
                     if (changePoints == null) {
                        changePoints = new ArrayList<>();
                     }
                     changePoints.add(new ChangePoint(d, temporalSlice.getValue(idx)));
                  }
               }
               else { // for all other values, we need to ensure that we get all the changepoints in the interval.
                  if (changePoints == null) {
                     changePoints = new ArrayList<>();
                  }
                  
                  // This point is added without comparing it against lastValue, unlike in the
                  // non-temporal branch below.
                  changePoints.add(new ChangePoint(currentDateStamp, temporalSlice.valueAtDate(currentDateStamp)));
                  if (bFoundNext) {
                     YearMonthDay dt = temporalSlice.nextDate(currentDateStamp);
                     while (dt != null && dt.before(minNextDateStamp)) {
                        changePoints.add(new ChangePoint(dt, temporalSlice.valueAtDate(dt)));
                        dt = temporalSlice.nextDate(dt);
                     }
                  }
                  else {                  
                     for (YearMonthDay dt = temporalSlice.nextDate(currentDateStamp); dt != null; dt = temporalSlice.nextDate(dt)) {
                        changePoints.add(new ChangePoint(dt, temporalSlice.valueAtDate(dt)));
                     }
                  }
               }
            }
            else {
               if (currentDateStamp == null) {
                  baseValue = sliceResult;
               }
               else if (valuesDifferent(lastValue, sliceResult)) {
                  if (changePoints == null) {
                     changePoints = new ArrayList<>();
                  }
                  changePoints.add(new ChangePoint(currentDateStamp, sliceResult));
               }
            }
         
            // lastValue is the value in effect at the end of this slice. The next pass compares
            // against it.
            if (changePoints != null) {
               lastValue = changePoints.get(changePoints.size() - 1).getValue();
            }
            else {
               lastValue = baseValue;
            }
         
            if (bFoundNext) {
               // Every parameter whose next change falls on the boundary advances together.
               // Coinciding changes therefore produce one slice rather than an empty one.
               for (int idx = 0; idx < count; idx++) {
                  if (isTemporalParam[idx]) {
                     final int slotIdx = currentIndices[idx];
                     if (slotIdx + 1 < ((TemporalValue) params[idx]).size()) {
                        final YearMonthDay nextDateStamp = ((TemporalValue) params[idx]).getDate(slotIdx + 1);
                        if (nextDateStamp.equals(minNextDateStamp)) {
                           currentIndices[idx]++;
                        }
                     }
                  }
               }
               currentDateStamp = minNextDateStamp;
            }
         } while (bFoundNext);
         // With no change points, the result is returned as a plain value and is not wrapped in a
         // TemporalValue.
         if (changePoints == null) {
            return baseValue;
         }
         else {
            return TemporalValue.createAndMerge(baseValue, changePoints);
         }
      }
   }

   /**
    * Evaluates a list of arguments using a slice evaluator.
    * @param params the parameters to be sliced
    * @param evaluator the slice evaluator that should be used
    * @return the evaluated result
    */
   public static Object evaluateWithSlices(Object[] params, SliceEvaluator evaluator) {
      // With a null instance and a null mask, every temporal parameter is sliced.
      return evaluateWithSlices(null, params, null, evaluator);
   }

   /**
    * Evaluates a list of arguments using a slice evaluator.
    * @param instance the instance on behalf of which the encapsulated expression is being evaluated.
    * @param expressionRelevance the relevance of the encapsulated expression to be sliced
    * @param params the parameters to be sliced
    * @param sliceMask a TemporalValue parameter is only active if it has a true value in this index. If sliceMask is null then all TemporalValue parameters are active
    * @param evaluator the slice evaluator that should be used
    * @param returnParameter this array must be of the same size as params
    * @see backwardChainWithSlices(Object[], Relevance, SliceEvaluator)
    */
   public static void backwardChainWithSlices(EntityInstance instance, Relevance expressionRelevance, Object[] params, boolean[] sliceMask, SliceEvaluator evaluator, Relevance[] returnParameter) {
      // Without relevance, returnParameter is left untouched and the evaluator is never called.
      if (!expressionRelevance.hasRelevance()) {
         return;
      }
      
      final YearMonthDay endDate = expressionRelevance.getEndDate();
      YearMonthDay currentDate = expressionRelevance.getStartDate();
      final int count = params.length;
      final Object[] callParams = new Object[count];
      // The body runs at least once, so a relevance whose start equals its end still evaluates one
      // slice.
      do {
         YearMonthDay nextDate = endDate;
         for (int idx = 0; idx < count; idx++) {
            // Here the mask is indexed directly, so a non-null sliceMask needs an entry for every
            // index of params.
            if (params[idx] instanceof TemporalValue && (sliceMask == null || sliceMask[ idx ])) {
               final TemporalValue tv = (TemporalValue) params[ idx ];
               YearMonthDay n = tv.nextDate(currentDate);
               // Change dates past endDate are clamped to it, as is the case of no further change.
               // This keeps every slice inside the relevance.
               if (n == null || n.after(endDate)) {
                  n = endDate;
               }
               if (n.before(nextDate)) {
                  nextDate = n;
               }
            }
         }
         for (int idx = 0; idx < count; idx++) {
            if (params[idx] instanceof TemporalValue && (sliceMask == null || sliceMask[ idx ])) {
               final TemporalValue tv = (TemporalValue) params[idx];
               // Each active temporal parameter contributes the value it holds at the slice start.
               callParams[ idx ] = tv.valueAtDate(currentDate);
            }
            else {
               callParams[ idx ] = params[idx];
            }
         }
         // evaluate the slice between currentDate and nextDate, collecting relevance into returnParameter
         evaluator.evaluateSlice(instance, currentDate, nextDate, callParams, returnParameter);
         // The loop ends only when a boundary lands exactly on endDate. The clamping above lets
         // the final boundary equal endDate.
         currentDate = nextDate;
      } while (!currentDate.equals(endDate));
   }

   /**
    * Calculates the relevance of every argument using a slice evaluator.
    * @param params the parameters to be sliced
    * @param expressionRelevance the relevance of the encapsulated expression to be sliced
    * @param evaluator the slice evaluator that should be used
    * @return An array of relevance values
    */
   public static Relevance[] backwardChainWithSlices(Object[] params, Relevance expressionRelevance, SliceEvaluator evaluator) {
      // Creates one relevance per parameter, matching the size that returnParameter requires.
      Relevance[] relevance = Relevance.create(params.length);
      backwardChainWithSlices(null, expressionRelevance, params, null, evaluator, relevance);
      return relevance;
   }
}
