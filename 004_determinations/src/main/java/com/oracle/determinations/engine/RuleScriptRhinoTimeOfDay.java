/*
 * Defines the JavaScript "TimeOfDay" class around an engine TimeOfDay with four read-only getters.
 * Scripts construct one from hours, minutes, seconds and milliseconds, while engine values are
 * wrapped through fromTimeOfDay, which needs the thread-bound script context.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.util.datetime.TimeOfDay;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSConstructor;
import org.mozilla.javascript.annotations.JSGetter;

public class RuleScriptRhinoTimeOfDay extends ScriptableObject
  {
    public static
    RuleScriptRhinoTimeOfDay fromTimeOfDay(TimeOfDay value)
      {
        RuleScriptRhinoSessionContext scriptContext =
          RuleScriptRhinoSessionContext.getActiveScriptContext();

        RuleScriptRhinoTimeOfDay wrapper =
          (RuleScriptRhinoTimeOfDay) scriptContext.getContext()
              .newObject(scriptContext.getScope(), "TimeOfDay");
        wrapper.value = value;
        return wrapper;
      }

    /**
     * An all-zero time, kept until the constructor or fromTimeOfDay replaces it.
     */
    TimeOfDay value = new TimeOfDay(0,0,0);

    @JSConstructor
    public
    void construct(int hours, int minutes, int seconds, int millis)
      {
        value = new TimeOfDay(hours, minutes, seconds, millis);
      }

    @JSGetter
    public int hours()
      {
        return value.getHour();
      }

    @JSGetter
    public int minutes()
      {
        return value.getMinute();
      }

    @JSGetter
    public int seconds()
      {
        return value.getSecond();
      }

    @JSGetter
    public int milliseconds()
      {
        return value.getMillisecond();
      }

    public String getClassName()
      {
        return "TimeOfDay";
      }
  }
