/*
 * Runs rulebase rulescripts for one session inside a GraalVM JavaScript context, converting values
 * between the rule engine's Java types and JavaScript objects in both directions. The constructor
 * evaluates a JavaScript support runtime, binds the helper object it returns to RuntimeInterface,
 * then evaluates every rulebase script and caches each rule's handler function by name.
 * runScriptRules calls each dirty handler with the global entity instance's proxy. While a handler
 * runs, reads and writes go through wrapTruffleValue, unwrapTruffleValue and the validate methods,
 * which check access against currentlyExecutingScript. A shared timer kills any handler that runs
 * past the timeout.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.RuleScriptException;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.truffle.api.debug.Debugger;
import com.oracle.truffle.api.debug.DebuggerSession;
import com.oracle.truffle.api.debug.SuspendedCallback;
import com.oracle.truffle.api.debug.SuspendedEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Predicate;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;

public class RuleScriptGraalSessionContext implements RuleScriptSessionContext
{
  /**
   * One daemon timer thread is shared by every session, so pending timeout tasks never keep the
   * JVM alive and run one at a time.
   */
  private static Timer rulescriptTimer = new Timer("OPA Graal timer", true);

  static final String JS_MIME_TYPE = "application/javascript";
  static final String CONFIG_CLASS_FILTER = "class.filter";

  /**
   * The number of milliseconds a single rulescript can execute before being killed.
   */

  static final long RULESCRIPT_TIMEOUT_MS = 30000L;

  RuleScriptGraalRulebaseContext rulebaseContext;
  Session session;
  Context engine;
  RuntimeInterface runtime;
  Map<String, Value> handlers = new HashMap<String, Value>();
  /**
   * Sentinel objects created by the JavaScript runtime; unwrapTruffleValue recognises them by
   * identity, so they must come from this session's runtime.
   */
  Object undefinedValue;
  Object uncertainValue;
  /**
   * Set by runScriptRules before each handler runs; the validate methods read it, so they may only
   * be called after a script has started.
   */
  private RuleScript currentlyExecutingScript;

  /**
   * Built once per class load and evaluated afresh into each session's context.
   */
  static final String jsRuntimeCode;

  // JavaScript support runtime evaluated into every session's context
  static
  {
    StringBuilder sb = new StringBuilder();

    // The whole runtime is one function expression, so evaluating it yields a function that the
    // constructor calls with this session context as _sessionCtx.
    sb.append("(function(_sessionCtx) {");
    // JavaScript undefined maps to the Java null (unknown) value and JavaScript null maps to
    // Uncertain; the kind fields match the cases in valueKind.
    sb.append("var _undefinedSentinel = {kind:'undefined'};\n");
    sb.append("var _uncertainSentinel = {kind:'null'};\n");
    sb.append("function OPAError(message) { this.message = message; }");
    // Host calls report failures by returning an OPAError built by errorConstructor; checkError
    // turns that into a thrown message.
    sb.append("function checkError(v) { if (v instanceof OPAError) throw v.message; return v; }");
    sb.append("var _eiProxyHandler = {\n");
    // Property reads on an entity proxy: '$$EI$$' returns the host object, string conversion uses
    // the host object's toString, and anything else reads the attribute, mapping the two sentinels
    // back to null and undefined.
    sb.append("get: function(target, name) {" +
      "   if (name === '$$EI$$')" +
      "      return target._ei;" +
      "   if (name === Symbol.toPrimitive) return function() { return target._ei.toString()};" +
      "   const v = checkError(target._ei.readAttribute(name));" +
      "   if (v == _uncertainSentinel)" +
      "      return null;" +
      "   if (v == _undefinedSentinel)" +
      "      return undefined;" +
      "   return v;" +
      "},\n");
    sb.append("set: function(target, name, value) {\n");
    // Writes unwrap entity proxies to their host objects, element by element for arrays, and
    // encode null and undefined as the matching sentinels before calling writeAttribute.
    sb.append("   if (value instanceof OPAEntityInstance)\n" +
      "     checkError(target._ei.writeAttribute(name, value['$$EI$$']));\n" +
      "    else if (Array.isArray(value)) {" +
      "      var v = value.map((v) => v instanceof OPAEntityInstance ? v['$$EI$$'] : v);\n" +
      "      checkError(target._ei.writeAttribute(name, v));" +
      "    } else if (value === null) { " +
      "      checkError(target._ei.writeAttribute(name, _uncertainSentinel));\n" +
      "    } else if (value === undefined) { " +
      "      checkError(target._ei.writeAttribute(name, _undefinedSentinel));\n" +
      "    } else" +
      "     checkError(target._ei.writeAttribute(name, value));\n" +
      "  }\n");
    sb.append("    };\n");

    sb.append("function _makeEIProxy(ei) {\n");
    // The proxy is handed to the host object through setProxy; the host object itself is returned,
    // and fromEntityInstance ignores the result.
    sb.append("let p = new Proxy(new OPAEntityInstance(ei), _eiProxyHandler);");
    sb.append("ei.setProxy(p);\n");
    sb.append("return ei;\n");
    sb.append("}\n");

    // Declared after _makeEIProxy, but that function only runs after the outer function has
    // returned, so the class binding is initialised by then.
    sb.append("class OPAEntityInstance {\n   constructor(ei) {\n      this._ei = ei;\n   }\n};\n");

    sb.append("function YearMonthDay(year, month, day) {" +
      "      this.kind = 'ymd';" +
      "      this.year = year;" +
      "      this.month = month;" +
      "      this.day = day;" +
      "};");
    sb.append("YearMonthDay.prototype = {");
    // Orders by year, then month, then day; with equal years, month 5 against month 3 returns 1
    // and day is never checked.
    sb.append("compare: function(b) {" +
      "if (this.year < b.year) return -1;" + "if (this.year > b.year) return 1;" +
      "if (this.month < b.month) return -1;" + "if (this.month > b.month) return 1;" +
      "if (this.day < b.day) return -1;" + "if (this.day > b.day) return 1;" +
      "return 0;" +
      "}, ");
    sb.append("toString: function() { return '[YearMonthDay ' + this.year + '-' + this.month + '-' + this.day + ']'}");
    sb.append("};");

    // Takes only three fields; the fourth, millisecond argument that wrapTruffleValue passes is
    // ignored, so milliseconds are not carried into JavaScript.
    sb.append("function TimeOfDay(hour, minute, second) {" +
      "      this.kind = 'tod';" +
      "      this.hours = hour;" +
      "      this.minutes = minute;" +
      "      this.seconds = second;" +
      "}");
    sb.append("TimeOfDay.prototype = {");
    sb.append("  toString: function() { return '[TimeOfDay ' + this.hours + ':' + this.minutes + ':' + this.seconds + ']'}");
    sb.append("};");

    sb.append("this.console = {");
    sb.append("   log(param) {" +
      "      _sessionCtx.log('' + param);" +
      "   }" +
      "};");
    // An unbound call's this in sloppy mode is the global object, so these constructors and
    // console become globals for the rulescripts.
    sb.append("this.TimeOfDay = TimeOfDay;");
    sb.append("this.YearMonthDay = YearMonthDay;");

    // Index 0 is the base value; index i of at least 1 is the change at _changeDates[i-1] with
    // value _changeValues[i-1], kept in date order.
    sb.append("function TemporalValue(v) {");
    sb.append("    this.kind = 'temporal';");
    sb.append("    this._baseValue = v;");
    sb.append("    this._changeDates = [];");
    sb.append("    this._changeValues = [];");
    sb.append("}");
    sb.append("this.TemporalValue = TemporalValue;");

    sb.append("this.TemporalValue.prototype = {");
    sb.append("  valueAt: function(idx) { if (idx == 0) return this._baseValue; return this._changeValues[idx - 1]; },");
    sb.append("  dateAt: function(idx) { if (idx == 0) return null; return this._changeDates[idx - 1]; },");

    // Returns a new value and leaves this one unchanged. With changes at d1 and d3, adding d2
    // copies d1, inserts d2 before d3, then copies d3; adding d3 again skips the old d3 and
    // appends the new one, so an equal date is replaced.
    sb.append("  withChangePoint: function(d, v) { " +
      "var rv = new TemporalValue(this._baseValue); " +
      "    var cpInserted = false;\n" +
      "     for (var idx = 1; idx < this.length; idx++) {" +
      "        var cd = this._changeDates[idx - 1]; " +
      "       var cv = this._changeValues[idx - 1]; " +
      "       var cmp = d.compare(cd); " +
      "       if (!cpInserted && cmp < 0) {" +
      "          cpInserted = true; " +
      "         rv._changeDates.push(d); " +
      "         rv._changeValues.push(v); " +
      "       }" +
      "        if (cmp != 0) {" +
      "          rv._changeDates.push(cd); " +
      "         rv._changeValues.push(cv); " +
      "       }" +
      "     }" +
      "     if (!cpInserted) {" +
      "       rv._changeDates.push(d); " +
      "      rv._changeValues.push(v); " +
      "    }" +
      "     return rv; },\n");

    sb.append("  toString: function() { "+
                      "var result = [];" +
                      "  result.push('[TemporalValue ');" +
                      "  result.push('' + this._baseValue);" +
                      "  for (var idx = 1; idx < this.length; idx++) {" +
                        "    result.push(', ' + this.valueAt(idx));" +
                        "    result.push(' at ' + this.dateAt(idx));" +
                        "  }"+
                        "  result.push(']');"+
                        "  return result.join('');"+
                        "  },");
    // A getter, so loops over this.length and the Java length() call both count the base value
    // plus every change point.
    sb.append("  get length() { return 1 + this._changeDates.length; }");
    sb.append("};\n");

    // Wraps a host containment relationship. update turns each object into key/value pairs, so
    // [{a:1}] becomes [[{key:'a',value:1}]]; get maps the sentinels to null and undefined; forEach
    // returns null when there are no items.
    sb.append("class OPAContainmentRelationship {" +
                      "   constructor(rel) {" +
                      "      this.rel = rel;" +
                      "   }" +
                      
                      "   update(params) {" +
                            "        let remap = params.map(item => { " +
                                    "        var result = [];" +
                                    "            for (let k in item) { " +
                                    "            result.push({ key: k, value: item[k] });" +
                                    "         };" +
                                    "         return result;" +
                                    "      });" +
                      "      return checkError(this.rel.update(remap));" +
                      "   }" +
                      
                      "      get() {" +
                      "      var v = this.rel.get();" +
                      "      if (v == _uncertainSentinel)" +
                      "        return null;" +
                      "      if (v == _undefinedSentinel)" +
                      "         return undefined;" +
                      "      return checkError(this.rel.get());" +
                      "   }" +
                      
                      "   forEach(cb) {" +
                      "      let items = this.get();" +
                      "      if (items) return items.map(cb);" +
                      "      return null;" +
                      "   }" +
                      "}");

    // Each member of the returned object is called through the RuntimeInterface method of the same
    // name once the constructor binds it.
    sb.append("return {");
      sb.append("    undefinedSentinel: _undefinedSentinel,");
      sb.append("    uncertainSentinel: _uncertainSentinel,");
      sb.append(" makeProxy: _makeEIProxy, ");
    // Values with no kind property give undefined, which unwrapTruffleValue treats as Uncertain.
    sb.append("valueKind: function(v) { if (v === null) return 'null'; if (v === undefined) return 'undefined'; if (v instanceof Date) return 'datetime'; return v.kind }, ");
    // The cast helpers return their argument unchanged; their effect is the Java return type,
    // which makes Graal present the object through the matching interface.
    sb.append("castYMD: function(v) { return v }, ");
    sb.append("castHMS: function(v) { return v }, ");
    sb.append("castJSDate: function(v) { return v }, ");
    sb.append("castTemporalValue: function(v) { return v }, ");
    sb.append("isArray: function(v) { if (Array.isArray(v)) return v; return null }, ");
    sb.append("wrapContainment: function(reln) { return new OPAContainmentRelationship(reln) }, ");
    sb.append("ymdConstructor: function(y, m, d) { return new YearMonthDay(y, m, d); }, ");
    sb.append("timeConstructor: function(h, m, s) { return new TimeOfDay(h, m, s); }, ");
    sb.append("dateConstructor: function(v) { return new Date(v); }, ");
    // Copies a host WrappedList into a real JavaScript array through its length() and get(idx)
    // methods.
    sb.append("arrayConstructor: function(v) { let result = []; for (let idx = 0; idx < v.length(); idx++) result.push(v.get(idx)); return result; }, ");
    sb.append("errorConstructor: function(msg) { return new OPAError(msg); }, ");
    sb.append("temporalConstructor: function(v) { return new TemporalValue(v); }, ");
    sb.append("temporalAppendChangePoint: function(v, cd, cv) { return v.withChangePoint(cd, cv); }");
    sb.append("}");
    sb.append("})");

    jsRuntimeCode = sb.toString();
  }

  RuleScriptGraalSessionContext( RuleScriptGraalRulebaseContext rulebaseContext, Session session)
  {
    // Rejects every class name, so scripts cannot look up any host class.
    Predicate<String> classFilter = new Predicate<String>() {
      @Override
      public boolean test(String className) {
        return false;
      }
    };

    this.rulebaseContext = rulebaseContext;
    this.session = session;
    engine = Context.newBuilder("js")
      .allowHostClassLookup(classFilter)
      .build();
    try
    {
      // Evaluating the source yields the runtime function; the "__runtime" source name is what
      // runScriptRules skips in stack traces.
      Value v = engine.eval(Source.newBuilder("js", jsRuntimeCode, "__runtime").build());

      // Passing this lets console.log reach the exported log method.
      Value v2 = v.execute(this);
      runtime = v2.as(RuntimeInterface.class);
      undefinedValue = runtime.undefinedSentinel();
      uncertainValue = runtime.uncertainSentinel();

      // names and scripts are parallel lists; each script is evaluated under its own name, so
      // error frames report the rulescript's source name.
      for (int idx = 0; idx < rulebaseContext.names.size(); idx++)
          engine.eval(Source.newBuilder("js", rulebaseContext.scripts.get(idx), rulebaseContext.names.get(idx)).build());
    }
    catch (IOException ex)
    {
      // An IOException while building a Source is reported as a RuleScriptException.
      throw new RuleScriptException("IO Exception while loading rulescripts");
    }

    // Runs after all scripts are evaluated, because each rule's function name is evaluated as a
    // global expression that one of the scripts must define.
    for (int idx = 0; idx < rulebaseContext.ruleScripts.size(); idx++)
    {
      String name = rulebaseContext.ruleScripts.get(idx).getFunctionName();
      Value handler = engine.eval("js", name);
      handlers.put(name, handler);
    }
  }

  /**
   * Implementable lets a JavaScript object be viewed through this interface, with each method
   * reading or calling the property of the same name.
   */
  @HostAccess.Implementable
  static interface YearMonthDayInterface
  {
    String kind();
    int year();
    int month();
    int day();
  }

  @HostAccess.Implementable
  static interface TimeOfDayInterface
  {
    String kind();
    int hours();
    int minutes();
    int seconds();
  }

  @HostAccess.Implementable
  static interface JSDateInterface
  {
    long getTime();
  }

  @HostAccess.Implementable
  static interface TemporalValueInterface
  {
    int length();
    YearMonthDayInterface dateAt(int idx);
    Object valueAt(int idx);
    TemporalValueInterface withChangePoint(YearMonthDayInterface date, Object value);
  }

  /**
   * Typed view of the object the runtime function returns; the parameter and return types decide
   * how Graal converts each argument and result.
   */
  @HostAccess.Implementable
  static interface RuntimeInterface
  {
    Object undefinedSentinel();
    Object uncertainSentinel();
    Object makeProxy(RuleScriptGraalEntityInstanceObject instance);
    String valueKind(Object value);
    YearMonthDayInterface castYMD(Object value);
    TimeOfDayInterface castHMS(Object value);
    JSDateInterface castJSDate(Object value);
    TemporalValueInterface castTemporalValue(Object value);
    TimeOfDayInterface timeConstructor(int hour, int minute, int second, int millisecond);
    YearMonthDayInterface ymdConstructor(int year, int month, int day);
    JSDateInterface dateConstructor(long time);
    Object arrayConstructor(RuleScriptGraalContainmentRelationshipObject.WrappedList items);
    Object errorConstructor(String message);
    Object wrapContainment(RuleScriptGraalContainmentRelationshipObject relationship);
    TemporalValueInterface temporalConstructor(Object value);
    List<Object> isArray(Object value);
  }

  /**
   * Converts a Java rule value for JavaScript: null gives the undefined sentinel, Uncertain gives
   * the uncertain sentinel, and dates, times and temporal values become runtime objects. A
   * temporal value with base 5 and a change at d to 7 becomes TemporalValue(5).withChangePoint(d,
   * 7); other values pass through unchanged.
   */
  Object wrapTruffleValue(Object value)
  {
    if (value == null)
      return undefinedValue;
    if (value == Uncertain.INSTANCE)
      return uncertainValue;

    if (value instanceof TimeOfDay)
    {
      TimeOfDay time = (TimeOfDay)value;

      return runtime.timeConstructor(time.getHour(), time.getMinute(), time.getSecond(), time.getMillisecond());
    }

    if (value instanceof YearMonthDay)
    {
      YearMonthDay ymd = (YearMonthDay)value;

      return runtime.ymdConstructor(ymd.getYear(), ymd.getMonth(), ymd.getDay());
    }

    if (value instanceof Date)
      return runtime.dateConstructor(((Date)value).getTime());

    if (value instanceof TemporalValue)
    {
      TemporalValue tv = (TemporalValue)value;
      TemporalValueInterface result = runtime.temporalConstructor(wrapTruffleValue(tv.getValue(0)));
      for (int idx = 1; idx < tv.size(); idx++)
      {
        YearMonthDay change = tv.getDate(idx);

        result = result.withChangePoint(runtime.ymdConstructor(change.getYear(), change.getMonth(), change.getDay()), wrapTruffleValue(tv.getValue(idx)));
      }
      return result;
    }

    return value;
  }

  /**
   * Inverse of wrapTruffleValue. The identity checks must come first because the sentinels are
   * ordinary objects, and a JavaScript null reaching the host as Java null counts as Uncertain.
   */
  Object unwrapTruffleValue(Object value)
  {
    if (value == uncertainValue || value == null)
      return Uncertain.INSTANCE;
    if (value == undefinedValue)
      return null;

    if (value instanceof Number || value instanceof Boolean || value instanceof String)
      return value;

    String kind = runtime.valueKind(value);
    // A kind of null covers objects with no kind property; they count as Uncertain.
    if (kind == null)
      return Uncertain.INSTANCE;

    switch (kind)
    {
      case "null":
        return Uncertain.INSTANCE;
      case "undefined":
        return null;
      case "temporal":
      {
        TemporalValueInterface temporal = runtime.castTemporalValue(value);
        List<ChangePoint> changePoints = new ArrayList<>();
        int length = temporal.length();
        // Starts at 1 because index 0 is the base value, which is unwrapped separately below.
        for (int idx = 1; idx < length; idx++)
        {
          YearMonthDayInterface ymd = temporal.dateAt(idx);
          changePoints.add(new ChangePoint(new YearMonthDay(ymd.year(), ymd.month(), ymd.day()), unwrapTruffleValue(temporal.valueAt(idx))));
        }
        return new TemporalValue(unwrapTruffleValue(temporal.valueAt(0)), changePoints);
      }

      case "ymd":
      {
        YearMonthDayInterface ymd = runtime.castYMD(value);

        return new YearMonthDay(ymd.year(), ymd.month(), ymd.day());
      }

      case "tod":
      {
        TimeOfDayInterface hms = runtime.castHMS(value);

        return new TimeOfDay(hms.hours(), hms.minutes(), hms.seconds());
      }
      
      case "datetime":
      {
        JSDateInterface date = runtime.castJSDate(value);
        
        return new Date(date.getTime());
      }
    }


    // Any kind not handled above, such as 'temporal' on some other object, falls back to
    // Uncertain.
    return Uncertain.INSTANCE;
  }

  void setAttributeValue(EntityInstance instance, Attribute attr, Object value)
  {
    attr.setValue(instance, unwrapTruffleValue(value));
  }

  /**
   * A single entity object sets one target and an array sets a list that silently drops non-entity
   * items. Any other defined value sets an empty list, while null or either sentinel marks the
   * relationship unknown.
   */
  void setRelationshipTargets(EntityInstance instance, Relationship reln, Object value)
  {
    if (value instanceof RuleScriptGraalEntityInstanceObject)
        reln.setInstance(instance, ((RuleScriptGraalEntityInstanceObject)value).instance);
    else if (value != null && value != undefinedValue && value != uncertainValue)
    {
      List<Object> values;
      if (null != (values = runtime.isArray(value)))
      {
        ArrayList<EntityInstance> items = new ArrayList<>();

        for (int idx = 0; idx < values.size(); idx++)
        {
          Object item = values.get(idx);

          if (item instanceof RuleScriptGraalEntityInstanceObject)
            items.add(((RuleScriptGraalEntityInstanceObject)item).instance);
        }

        reln.setInstance(instance, items);
      }
      else
        reln.setInstance(instance, new ArrayList<>());
    }
    else
      reln.setUnknown(instance);
  }


  @Override
  public void enterThink()
  {
  }

  @Override
  public void exitThink()
  {
  }

  /**
   * Exported so the runtime's console.log can call it through _sessionCtx.
   */
  @HostAccess.Export
  public void log(String line)
  {
    session.thinkLogWriteLine(line);
  }

  void validateReadFromName(String name)
  {
    if (!currentlyExecutingScript.canRead(name))
      throw new RuleScriptException(currentlyExecutingScript.getFunctionName() + " is not permitted to access '" + name + "'");
  }

  void validateWriteToName(String name)
  {
    if (!currentlyExecutingScript.canWrite(name))
      throw new RuleScriptException(currentlyExecutingScript.getFunctionName() + " is not permitted to update '" + name + "'");
  }

  /**
   * The wrapper is cached on the entity instance, so each instance gets at most one wrapper and
   * one proxy. It is stored before makeProxy runs, and makeProxy fills in its proxy through
   * setProxy.
   */
  RuleScriptGraalEntityInstanceObject fromEntityInstance(EntityInstance instance)
  {
    RuleScriptGraalEntityInstanceObject obj;

    obj = (RuleScriptGraalEntityInstanceObject)instance.getScriptObject();
    if (obj == null)
    {
      obj = new RuleScriptGraalEntityInstanceObject(this, instance);
      instance.setScriptObject(obj);

      runtime.makeProxy(obj);
    }
    return obj;
  }

  /**
   * dirty is indexed by script ID. A flag is cleared before its handler runs, so a script marked
   * dirty again during the pass stays marked for the caller.
   */
  @Override
  public void runScriptRules(boolean[] dirty)
  {
    Rulebase rulebase = session.getRulebase();
    RuleScriptGraalEntityInstanceObject globals = fromEntityInstance(session.getGlobalEntityInstance());

    for (RuleScript script : rulebase.getRuleScripts())
    {
      if (!dirty[script.getID()])
        continue;
      currentlyExecutingScript = script;
      dirty[script.getID()] = false;

      String functionName = script.getFunctionName();
      Value handler = handlers.get(functionName);

      // A fresh task per script: if the handler runs past RULESCRIPT_TIMEOUT_MS the task fires,
      // and the finally block cancels or closes it either way.
      GraalTimeoutTask timeoutTask = new GraalTimeoutTask();

      rulescriptTimer.schedule(timeoutTask, RULESCRIPT_TIMEOUT_MS);

      boolean didTimeout = false;
      try
      {
        handler.execute(globals.proxy);
      }
      catch (ThreadDeath ex)
      {
        didTimeout = true;
      }
      catch (PolyglotException ex)
      {
        // The first frame outside "__runtime" gives the file and line, so errors raised by runtime
        // helpers such as checkError are attributed to the rulescript that called them.
        StackTraceElement[] trace = ex.getStackTrace();

        for (int idx = 0; idx < trace.length; idx++)
          if (!trace[idx].getFileName().equals("__runtime"))
          {
            throw new RuleScriptException(ex.getMessage(), trace[idx].getFileName(), trace[idx].getLineNumber());
          }

        throw new RuleScriptException(ex.getMessage());
      }
      finally
      {
        timeoutTask.clean();
      }

      if (didTimeout)
      {
        throw new RuleScriptException(functionName + ": script execution took too long", script.getSourceFile(), -1);
      }
    }
  }

  /**
   * Runs on the shared timer thread and kills the handler by suspending the context's next
   * execution through a debugger session whose callback prepares a kill.
   */
  private class GraalTimeoutTask
    extends TimerTask
  {
    DebuggerSession session = null;

    @Override
    public void run()
    {
      DebuggerSession s = Debugger.find(engine.getEngine()).startSession(
        new SuspendedCallback() {
          public void onSuspend(SuspendedEvent event)
          {
            event.prepareKill();
          }
        });
      s.suspendNextExecution();

      // Kept so clean can close the debugger session once the handler has returned.
      session = s;
    }
  
    /**
     * cancel stops a task that has not fired yet; if it already fired, closing the session removes
     * the suspend hook so later scripts run normally.
     */
    public void clean()
    {
      cancel();
      if (session != null)
      {
        session.close();
        session = null;
      }
    }
  }
}
