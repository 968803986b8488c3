/*
 * Defines the JavaScript "TemporalValue" class, a wrapper around an engine TemporalValue. Scripts
 * build one from a constant, read it through length, valueAt and dateAt, and derive new values
 * with withChangePoint, which returns a new wrapper instead of modifying this one. Engine values
 * reach scripts through fromTemporalValue, which needs the thread-bound script context.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSConstructor;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

public class RuleScriptRhinoTemporalValue extends ScriptableObject
  {
    TemporalValue value = new TemporalValue();

    /**
     * The script argument goes through fromJSValue, so new TemporalValue(5) holds 5.0 and new
     * TemporalValue(null) holds Uncertain.
     */
    @JSConstructor
    public
    void simpleConstructor(Object v)
      {
        value = new TemporalValue(
          RuleScriptRhinoEntityInstanceObject.fromJSValue(v));
      }

    public static
    RuleScriptRhinoTemporalValue fromTemporalValue(TemporalValue value)
      {
        RuleScriptRhinoSessionContext scriptContext =
          RuleScriptRhinoSessionContext.getActiveScriptContext();

        RuleScriptRhinoTemporalValue wrapper =
          (RuleScriptRhinoTemporalValue) scriptContext.getContext()
              .newObject(scriptContext.getScope(), "TemporalValue");
        wrapper.value = value;
        return wrapper;
      }

    @Override
    public String getClassName()
      {
        return "TemporalValue";
      }

    @JSFunction
    public String toString()
      {
        return value.toString();
      }

    /**
     * A null value reports a length of 0.
     */
    @JSGetter
    public int length()
      {
        if (value == null)
          return 0;

        return value.size();
      }

    @JSFunction
    public Object valueAt(int idx)
      {
        return RuleScriptRhinoEntityInstanceObject.toJSValue(
          value.getValue(idx));
      }

    @JSFunction
    public Object dateAt(int idx)
      {
        return RuleScriptRhinoEntityInstanceObject.toJSValue(
          value.getDate(idx));
      }

    /**
     * Index 0 of the value holds the base value, so only entries from index 1 are rebuilt as
     * change points. With changes on days D1 and D3, adding D2 inserts between them, adding D3
     * replaces the existing D3 entry, and adding a day after D3 appends.
     */
    @JSFunction
    public
    RuleScriptRhinoTemporalValue withChangePoint(Object changeDate,
      Object changeValue)
      {
        Object ymd =
          RuleScriptRhinoEntityInstanceObject.castToYMD(changeDate);
        // castToYMD returns a TemporalValue for temporal input, which is refused here.
        if (!(ymd instanceof YearMonthDay))
          throw new RuntimeException("Change point must be a valid date");

        ChangePoint change = new ChangePoint((YearMonthDay)ymd,
          RuleScriptRhinoEntityInstanceObject.fromJSValue(changeValue));

        Object baseValue = value.getValue(0);
        List<ChangePoint> changePoints = new ArrayList<ChangePoint>();

        for (int cp=1; cp<value.size(); cp++)
          changePoints.add(new ChangePoint(value.getDate(cp),
            value.getValue(cp)));

        // replace a change point on the same date, otherwise insert in date order
        int idx;
        for (idx=0; idx<changePoints.size(); idx++)
          {
            int cmp = changePoints.get(idx).getDate().compareTo(
              change.getDate());

            if (cmp == 0)
              {
                changePoints.set(idx, change);
                change = null;
                break;
              }
            else if (cmp > 0)
               break;
          }
          
        // A non-null change means no entry had the same date, and idx is then the first later
        // entry or the end of the list.
        if (change != null)
          changePoints.add(idx, change);

        return fromTemporalValue(new TemporalValue(baseValue, changePoints));
      }
  }
