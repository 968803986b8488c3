/*
 * Exposes an engine EntityInstance to Rhino scripts as a JavaScript object whose property reads
 * and writes map onto the entity's attributes and relationships. fromEntityInstance keeps one
 * wrapper per instance in the instance's script-object slot, so every lookup of the same instance
 * returns the same JS object. get and put resolve a name first as an attribute, then as a
 * relationship, check read or write permission through the session context bound to the current
 * thread, and throw for names that are neither. Static helpers convert values in both directions:
 * toJSValue turns engine values into JS values, and fromJSValue and fromJSValueForAttribute turn
 * them back. get, put and toJSValue read the thread-bound context, so they depend on
 * runScriptRules having bound it.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.RuleScriptException;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;

public class RuleScriptRhinoEntityInstanceObject extends ScriptableObject
    implements RuleScriptEntityInstanceObject
  {
    /**
     * Null until fromEntityInstance assigns it, for example on objects Rhino creates itself; while
     * null, get, put and isGetterOrSetter fall back to plain ScriptableObject behaviour.
     */
    EntityInstance instance;

    public static
    RuleScriptRhinoEntityInstanceObject fromEntityInstance(
      RuleScriptRhinoSessionContext scriptContext, EntityInstance instance)
      {
        // Returning the cached wrapper means scripts and relationship arrays see one object per
        // instance instead of a fresh one on each access.
        RuleScriptRhinoEntityInstanceObject wrapper =
          (RuleScriptRhinoEntityInstanceObject)instance.getScriptObject();
        if (wrapper != null)
          return wrapper;

        // Creating through the "EntityInstance" constructor registered in the shared scope gives
        // the wrapper its prototype; the instance is attached only afterwards, and getContext()
        // here is null unless the session context is inside enterThink.
        wrapper = (RuleScriptRhinoEntityInstanceObject) scriptContext.getContext()
            .newObject(scriptContext.getScope(), "EntityInstance");
        wrapper.instance = instance;
        // Stored back on the instance so the next call takes the early return above.
        instance.setScriptObject(wrapper);
        return wrapper;
      }

    /**
     * Scope and context are reached through the wrapped instance's own session, not the
     * thread-bound context; the context is null outside an enterThink/exitThink bracket.
     */
    private Scriptable getScope()
      {
        return ((RuleScriptRhinoSessionContext)instance.getSession().
          getScriptContext()).getScope();
      }

    private Context getContext()
      {
        return ((RuleScriptRhinoSessionContext)instance.getSession().
          getScriptContext()).getContext();
      }

    @Override
    public String getClassName()
      {
        return "EntityInstance";
      }

    /**
     * Whatever the hint, the primitive value is the toString text.
     */
    @Override
    public Object getDefaultValue(Class<?> typeHint)
      {
        return toString();
      }

    /**
     * A global entity named "global" gives "<global>"; an entity "person" whose identifying
     * attribute formats as "Bob" gives "Bob<person>"; otherwise the engine identifier is used in
     * front.
     */
    @Override
    public String toString()
      {
        Entity e = instance.getEntity();
        Attribute ident = e.getIdentifyingAttribute();

        if (e.isGlobal())
          return "<" + e.getName() + ">";
        else if (ident != null)
          return ident.getFormattedValue(instance) + "<" + e.getName() + ">";

        return instance.getIdentifier() + "<" + e.getName() + ">";
      }

    @Override
    public Object get(String name, Scriptable start)
      {
        RuleScriptRhinoSessionContext sessionContext =
          RuleScriptRhinoSessionContext.getActiveScriptContext();

        if (instance != null)
          {
            // When the session reports a think is required, one think step runs before the name is
            // looked up, so a property read can trigger inference.
            if (instance.getSession().isThinkRequired())
                instance.getSession().thinkStep();

            Attribute attr = instance.getEntity().getAttribute(name);
            if (attr != null)
              {
                // Permission is checked only once the name resolves to an attribute; an unknown
                // name throws without any permission check.
                sessionContext.validateReadFromName(name);
                return toJSValue(attr.getValue(instance));
              }
            else
              {
                Relationship reln = instance.getEntity().getRelationship(name);
                if (reln != null)
                  {
                    // Containment relationships return a relationship object without a read check,
                    // and later writes must go through that object.
                    if (reln.isContainmentRelationship())
                      return new RuleScriptRhinoContainmentRelationshipObject(
                        instance, reln);

                    sessionContext.validateReadFromName(name);
                    // Yields a JS array of entity wrappers, or undefined when the relationship has
                    // no target list.
                    return getRelationshipTargets(reln);
                  }
                else
                  throw new RuntimeException("'" + name +
                    "' is not a attribute or relationship of " +
                    instance.getEntity().getName());
              }
          }
        else
          return super.get(name, start);
      }

    /**
     * Temporal wrappers pass their TemporalValue through without checking its element type;
     * otherwise only a Boolean is accepted.
     */
    private static
    Object castToBoolean(Object value)
      {
        if (value instanceof RuleScriptRhinoTemporalValue)
          return ((RuleScriptRhinoTemporalValue)value).value;
        else if (value instanceof Boolean)
          return value;
        else
          throw new RuntimeException("Invalid type for setting boolean");
      }

    /**
     * JS numbers arrive as Double; NaN becomes Uncertain, and any other Number is widened, so
     * Integer 3 becomes Double 3.0.
     */
    private static
    Object castToDouble(Object value)
      {
        if (value instanceof RuleScriptRhinoTemporalValue)
          return ((RuleScriptRhinoTemporalValue)value).value;
        else if (value instanceof Double)
        {
          if (Double.isNaN(((Double)value).doubleValue()))
            return Uncertain.INSTANCE;
          else
            return value;
        }
        else if (value instanceof Number)
        {
          double d = ((Number)value).doubleValue();
          if (Double.isNaN(d))
            return Uncertain.INSTANCE;

          return new Double(d);
        }
        else
          throw new RuntimeException("Invalid type for setting numeric");
      }

    /**
     * Public because RuleScriptRhinoTemporalValue.withChangePoint uses it; for a temporal input it
     * returns a TemporalValue rather than a YearMonthDay, which that caller rejects.
     */
    public static
    Object castToYMD(Object value)
      {
        if (value instanceof RuleScriptRhinoTemporalValue)
          return ((RuleScriptRhinoTemporalValue)value).value;
        else if (value instanceof RuleScriptRhinoYearMonthDay)
          return ((RuleScriptRhinoYearMonthDay)value).value;
        else
          throw new RuntimeException("Expecting a YearMonthDay value");
      }

    /**
     * Context.jsToJava converts a JS Date to java.util.Date; a failed conversion or a null result
     * falls through to the exception below.
     */
    private static
    Object castToDate(Object value)
      {
        if (value instanceof RuleScriptRhinoTemporalValue)
          return ((RuleScriptRhinoTemporalValue)value).value;

        try {
            Date d = (Date) Context.jsToJava(value, Date.class);
            if (d != null) {
                return d;
            }
        } catch (Exception e) {
            // conversion failures are reported by the exception below
        }

        // Wrapped so runScriptRules' WrappedException handler reports the message with the
        // script's source name and line.
        throw new WrappedException(new RuntimeException("Expecting a Date value"));
      }

    private static
    Object castToTimeOfDay(Object value)
      {
        if (value instanceof RuleScriptRhinoTemporalValue)
          return ((RuleScriptRhinoTemporalValue)value).value;
        else if (value instanceof RuleScriptRhinoTimeOfDay)
          return ((RuleScriptRhinoTimeOfDay)value).value;
        else
          throw new WrappedException(new RuntimeException(
            "Expecting a TimeOfDay value"));
      }

    /**
     * Null maps to Uncertain and undefined to null, the reverse of toJSValue; other values are
     * converted according to the attribute's value type, and an unrecognised type yields
     * Uncertain.
     */
    static
    Object fromJSValueForAttribute(Object value, Attribute attr,
      Session session)
      {
        byte attributeType = attr.getValueType();

        if (value == null)
            return Uncertain.INSTANCE;
        else if (value == Undefined.instance) {
            return null;
        } else if (attributeType == AttributeType.BOOLEAN)
            return castToBoolean(value);
        else if (attributeType == AttributeType.TEXT)
        {
          // Non-string values are turned into text by the session formatter; numbers are passed as
          // doubles, so a script integer 5 is formatted from 5.0.
          if (value instanceof String)
            return (String)value;
          else if (value instanceof Number)
            return session.getFormatter().format(
              (byte) 4, ((Number)value).doubleValue(), null, null);
          else if (value instanceof Boolean)
            return session.getFormatter().format(
              (byte) 1, value, null, null);
          else if (value instanceof RuleScriptRhinoYearMonthDay)
            return session.getFormatter().format(
              (byte) 16,
              ((RuleScriptRhinoYearMonthDay)value).value, null, null);
          else if (value instanceof RuleScriptRhinoTimeOfDay)
            return session.getFormatter().format(
              (byte) -128,
              ((RuleScriptRhinoTimeOfDay)value).value, null, null);
          else if (value instanceof Date) {
        	  return session.getFormatter().format((byte) 64, value, null, null);
          } else if (value instanceof Scriptable && ((Scriptable)value).getClassName().equals("Date")) 
          {
              Date d = (Date) Context.jsToJava(value, Date.class);

              return session.getFormatter().format((byte) 64, d, null, null);
          }
          else
            return String.valueOf(value);
        }
        else if (attributeType == AttributeType.NUMBER ||
          attributeType == AttributeType.CURRENCY)
          return castToDouble(value);
        else if (attributeType == AttributeType.DATE)
          return castToYMD(value);
        else if (attributeType == AttributeType.DATETIME)
            return castToDate(value);
        else if (attributeType == AttributeType.TIME_OF_DAY)
          return castToTimeOfDay(value);
        else
          return Uncertain.INSTANCE;
      }

    /**
     * Converts with the attribute's own type rules before storing, so a script null stores
     * Uncertain and undefined stores null.
     */
    static
    void setAttributeValue(EntityInstance instance, Attribute attr,
      Object value)
      {
        attr.setValue(instance, fromJSValueForAttribute(value, attr,
          instance.getSession()), false);
      }

    /**
     * Null becomes undefined, Uncertain becomes null, temporal, date and time values get script
     * wrappers, and anything else such as a Double or String goes through Context.javaToJS in the
     * active scope.
     */
    public static
    Object toJSValue(Object v)
      {
        Scriptable scope =
          RuleScriptRhinoSessionContext.getActiveScriptContext().getScope();

        if (v == null)
          return Undefined.instance;
        else if (v == Uncertain.INSTANCE)
          return null;
        else if (v instanceof TemporalValue)
          return RuleScriptRhinoTemporalValue.fromTemporalValue(
            (TemporalValue)v);
        else if (v instanceof YearMonthDay)
          return RuleScriptRhinoYearMonthDay.fromYearMonthDay(
              (YearMonthDay) v);
        else if (v instanceof TimeOfDay)
          return RuleScriptRhinoTimeOfDay.fromTimeOfDay(
            (TimeOfDay)v);
        else
          return Context.javaToJS(v, scope);
      }

    /**
     * Used where no attribute type is known, such as TemporalValue construction and change points;
     * numbers go through castToDouble so NaN becomes Uncertain, and any unrecognised value also
     * becomes Uncertain.
     */
    public static
    Object fromJSValue(Object value)
    {
      if (value == null)
        return Uncertain.INSTANCE;

      if (value == Undefined.instance) {
          return null;
      }

      if (value instanceof Number)
        return castToDouble(value);

      if (value instanceof Boolean)
        return castToBoolean(value);

      if (value instanceof String)
        return (String)value;

      if (value instanceof RuleScriptRhinoTemporalValue)
        return ((RuleScriptRhinoTemporalValue)value).value;

      if (value instanceof RuleScriptRhinoYearMonthDay)
        return ((RuleScriptRhinoYearMonthDay)value).value;

      if (value instanceof RuleScriptRhinoTimeOfDay)
        return ((RuleScriptRhinoTimeOfDay)value).value;

      // A JS Date object comes back as java.util.Date, not as a YearMonthDay.
      if (value instanceof Scriptable && ((Scriptable)value).getClassName().equals("Date")) 
      {
          value = Context.jsToJava(value, Date.class);
          return (Date)value;
      }

      return Uncertain.INSTANCE;
    }

    @Override
    public void put(String name, Scriptable start, Object value)
      {
        RuleScriptRhinoSessionContext sessionContext =
          RuleScriptRhinoSessionContext.getActiveScriptContext();

        if (instance != null)
          {
            // The write check comes before the name lookup, so a script without write permission
            // on an unknown name gets the permission error rather than the unknown-name error.
            sessionContext.validateWriteToName(name);

            Attribute attr = instance.getEntity().getAttribute(name);
            if (attr != null)
              setAttributeValue(instance, attr, value);
            else
              {
                Relationship reln = instance.getEntity().getRelationship(name);
                if (reln != null)
                  {
                    if (reln.isContainmentRelationship())
                      throw new RuntimeException("Containment relationships " +
                        "can only be updated through the update() method.");

                    setRelationshipTargets(reln, value);
                  }
                else 
                  throw new RuleScriptException("'" + name +
                    "' is not a attribute or relationship of " +
                    instance.getEntity().getName());
              }
          }
        else
          super.put(name, start, value);
      }

    /**
     * For wrapped instances every name is reported as a getter and never as a setter; objects
     * without an instance keep Rhino's default answer.
     */
    @Override
    protected boolean isGetterOrSetter(
      String name, int index, boolean setter)
      {
        if (instance != null)
          {
            if (setter)
              return false;

            return true;
          }

        return super.isGetterOrSetter(name, index, setter);
      }

    /**
     * Each target goes through fromEntityInstance, so cached wrappers are reused; the array is
     * built with this wrapper's own context and scope.
     */
    private Object getRelationshipTargets(Relationship reln)
      {
        RuleScriptRhinoSessionContext sessionContext =
          RuleScriptRhinoSessionContext.getActiveScriptContext();

        List<EntityInstance> targets = reln.getAllTargets(instance);
        if (targets == null)
          return Undefined.instance;

        Object[] objs = new Object[targets.size()];
        for (int idx=0; idx<targets.size(); idx++)
          {
            EntityInstance ei = targets.get(idx);
            objs[idx] = fromEntityInstance(sessionContext, ei);
          }

        return getContext().newArray(getScope(), objs);
      }

    /**
     * Undefined gives null, null gives an empty array, a NativeArray gives a copy of its elements,
     * and any other value is wrapped alone, so x gives {x}.
     */
    static
    Object[] getItemOrArray(Object value)
      {
        if (value == Undefined.instance)
          return null;

        if (value == null || value == Undefined.instance)
          return new Object[] { };

        else if (value instanceof NativeArray) {
          NativeArray arr = (NativeArray)value;
          Object[] result = new Object[arr.size()];
          for (int idx=0; idx<arr.size(); idx++)
              result[idx] = arr.get(idx);
          return result;
        } else {
          return new Object[] { value };
        }
      }

    /**
     * A single wrapper sets one target; any other non-array value, including null and undefined,
     * marks the relationship unknown; an array keeps only its entity wrappers and drops other
     * elements. put already throws for containment relationships, so here they just return.
     */
    private void setRelationshipTargets(Relationship reln, Object value)
      {
        try
          {
            if (reln.isContainmentRelationship())
              return;

            if (value instanceof RuleScriptRhinoEntityInstanceObject)
            {
              reln.setInstance(instance,
                ((RuleScriptRhinoEntityInstanceObject)value).instance);

              return;
            }
            else if (!(value instanceof NativeArray))
            {
              reln.setUnknown(instance);
              return;
            }
  
            NativeArray arr = (NativeArray)value;
            List<EntityInstance> targets = new ArrayList<EntityInstance>();
            for (int idx=0; idx<arr.size(); idx++)
              {
                Object item = arr.get(idx);
                if (item instanceof RuleScriptRhinoEntityInstanceObject) {
                  targets.add(((RuleScriptRhinoEntityInstanceObject)
                    item).instance);
                }
              }
  
            // skip the update when the target set is unchanged
            List<EntityInstance> existingTargets = reln.getAllTargets(instance);
            // The update is skipped when sizes match and every new target is already present, so
            // existing [a, b] and new [b, a] count as unchanged.
            if (existingTargets != null &&
              existingTargets.size() == targets.size())
              {
                boolean foundChange = false;
                for (EntityInstance ei : targets)
                  if (!existingTargets.contains(ei))
                    {
                      foundChange = true;
                      break;
                    }

                if (!foundChange)
                  return;
              }

            reln.setInstance(instance, targets);
          }
        catch (Exception ex)
          {
            // Any failure is wrapped so Rhino passes it up to runScriptRules, which reports it
            // against the script.
            throw new WrappedException(ex);
          }
      }
  }
