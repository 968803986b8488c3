/*
 * Formats date values as yyyy-MM-dd for HTML5 date inputs, using the US locale and GMT. Null and
 * Uncertain become an empty string, Strings are returned unchanged, and any other value is
 * formatted as a YearMonthDay.
 */
package com.oracle.determinations.mobile.platform.util;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class Html5DateFormatter {

  private static final Html5DateFormatter INSTANCE = new Html5DateFormatter();
  private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

  static {
    // Setting GMT makes the date taken from toGMTDate print as the same calendar day whatever the
    // device's time zone. Non-lenient parsing rejects out-of-range fields.
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    format.setLenient(false);
  }

  public static Html5DateFormatter getInstance() {
    return INSTANCE;
  }

  private Html5DateFormatter() {
  };

  public static String format(Object yearMonthDay) {
    if (yearMonthDay == null || yearMonthDay == Uncertain.INSTANCE)
      return "";
    if (yearMonthDay instanceof String)
      return (String)yearMonthDay;
    // A value of any other type throws ClassCastException.
    return format.format(((YearMonthDay)yearMonthDay).toGMTDate());
  }
}
