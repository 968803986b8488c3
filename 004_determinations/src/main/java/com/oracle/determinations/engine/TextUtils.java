package com.oracle.determinations.engine;

import java.util.ArrayList;
import java.util.List;

/**
 Static TEXT type processing methods. These include text value normalization.
 */
public final
class TextUtils
  {
  // Class is all statics
  private TextUtils()
    {
    // Can never be instantiated
    }

  /**
   Normalizes a text value.
   @param value A text value. May not be {@code null}.
   @return The normalized value.
   */
  public static String normalizeText(final String value)
    {
    // new String returns a distinct instance with the same characters. A null value throws
    // NullPointerException.
    final String outputValue = new String(value);
    return outputValue;
    }

  /**
   Normalizes a temporal text value.
   @param tv A temporal text value. May not be {@code null}.
   @return The normalized value.
   */
  public static TemporalValue normalizeTemporalText(final TemporalValue tv)
    {
    Object baseValue = tv.getValue(0);
    if (baseValue != null && baseValue != Uncertain.INSTANCE)
      baseValue = normalizeText((String)baseValue);

    // This uses the list constructor, not createAndMerge, so every change point is kept one for
    // one and the result is always a TemporalValue. Null and Uncertain values are carried over
    // unchanged.
    final List<ChangePoint> changes = new ArrayList<ChangePoint>(tv.size() - 1);
    for (int idx = 1; idx < tv.size(); ++idx)
      {
      Object changeValue = tv.getValue(idx);
      if (changeValue != null && changeValue != Uncertain.INSTANCE)
        changeValue = normalizeText((String)changeValue);

      changes.add(new ChangePoint(tv.getDate(idx), changeValue));
      }

    return new TemporalValue(baseValue, changes);
    }
  }
