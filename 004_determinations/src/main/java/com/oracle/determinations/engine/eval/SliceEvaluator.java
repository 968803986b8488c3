/*
 * Callback that computes an expression's result for one period from start to end, given the
 * argument values and one relevance slot per argument.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;

public interface SliceEvaluator
 {
  public abstract Object evaluateSlice(EntityInstance instance, YearMonthDay start, YearMonthDay end, Object[] vals, Relevance[] valRelevance);

 }
