/*
 * Lets Rhino scripts use YearMonthDay values as objects of script class "YearMonthDay" with
 * read-only year, month and day properties. Java code wraps an existing value with
 * fromYearMonthDay, which needs an active session script context.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.util.datetime.YearMonthDay;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSConstructor;
import org.mozilla.javascript.annotations.JSGetter;

/**
 * Wrapper for YearMonthDay values so that script code
 * has a proper class type it can use.
 */
public class RuleScriptRhinoYearMonthDay extends ScriptableObject
{
  private static final long serialVersionUID = 1L;

  public static RuleScriptRhinoYearMonthDay fromYearMonthDay(YearMonthDay value)
  {
    // Builds the object through the script scope so it gets the script prototype, then swaps in
    // the given value in place of the one the constructor set.
    RuleScriptRhinoSessionContext scriptContext = RuleScriptRhinoSessionContext.getActiveScriptContext();
    RuleScriptRhinoYearMonthDay wrapper = (RuleScriptRhinoYearMonthDay)scriptContext.getContext().newObject(scriptContext.getScope(), "YearMonthDay");
    wrapper.value = value;
    return wrapper;
  }

  @JSConstructor
  public void constructYear(int year, int month, int day)
  {
    // Any zero part falls back to 2000-01-01; for example, new YearMonthDay(2024, 0, 0) in script
    // gives 2024-01-01.
    if (year == 0)
      year = 2000;
    if (month == 0)
      month = 1;
    if (day == 0)
      day = 1;

    value = new YearMonthDay(year, month, day);
  }

  @Override
  public String getClassName()
  {
    return "YearMonthDay";
  }

  YearMonthDay value = new YearMonthDay(2000, 1, 1);

  @JSGetter
  public int year()
  {
    return value.getYear();
  }

  @JSGetter
  public int month()
  {
    return value.getMonth();
  }

  @JSGetter
  public int day()
  {
    return value.getDay();
  }
}
