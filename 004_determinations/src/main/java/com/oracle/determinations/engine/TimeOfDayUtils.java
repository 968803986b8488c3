package com.oracle.determinations.engine;

import com.oracle.determinations.util.datetime.TimeOfDay;

import java.util.ArrayList;
import java.util.List;

/**
 Static TIME_OF_DAY type processing methods. These include type
 normalization.
 */
public final
class TimeOfDayUtils
  {
  // Class is all statics
  private TimeOfDayUtils()
    {
    // Can never be instantiated
    }

  /**
   Normalizes a time of day value.
   @param tod A time of day value. May not be {@code null}.
   @return The normalized value.
   */
  public static TimeOfDay normalizeTimeOfDay(final TimeOfDay tod)
    {
    // The same instance is returned, and no conversion takes place.
    return tod;
    }

  /**
   Normalizes a temporal time of day value.
   @param tv A temporal time of day value. May not be {@code null}.
   @return The normalized value.
   */
  public static TemporalValue normalizeTemporalTimeOfDay(final TemporalValue tv)
    {
    Object baseValue = tv.getValue(0);
    if (baseValue != null && baseValue != Uncertain.INSTANCE)
      baseValue = normalizeTimeOfDay((TimeOfDay)baseValue);

    // This uses the list constructor rather than createAndMerge, so every change point is kept and
    // the result is always a TemporalValue. Null and Uncertain values are carried over unchanged.
    final List<ChangePoint> changes = new ArrayList<ChangePoint>(tv.size() - 1);
    for (int idx = 1; idx < tv.size(); ++idx)
      {
      Object changeValue = tv.getValue(idx);
      if (changeValue != null && changeValue != Uncertain.INSTANCE)
        changeValue = normalizeTimeOfDay((TimeOfDay)changeValue);

      changes.add(new ChangePoint(tv.getDate(idx), changeValue));
      }

    return new TemporalValue(baseValue, changes);
    }
  }
