/*
 * Builds the Rhino scopes that a rulebase's scripts run in. One shared scope, created lazily
 * together with the context factory, holds the standard objects, the four wrapper classes and a
 * console object, and is then sealed. Each rulebase context evaluates its scripts into its own
 * top-level scope that inherits from the shared one, and newSessionContext hands that scope to
 * per-session contexts.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.RuleScriptException;

import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

class RuleScriptRhinoRulebaseContext implements RuleScriptRulebaseContext
  {
    private static ScriptableObject sharedScope;
    private Scriptable scope;
 
    private static RuleScriptRhinoContextFactory _contextFactory = null;
    /**
     * Synchronized so the factory and shared scope are set up once; sharedScope is valid only
     * after the first call, which the constructor makes before using it.
     */
    public static synchronized RuleScriptRhinoContextFactory getContextFactory() {
    	if (_contextFactory == null) {
            _contextFactory = new RuleScriptRhinoContextFactory();
            Context cx = _contextFactory.enterContext();
            try {
                sharedScope = (ScriptableObject)cx.initStandardObjects();
                ScriptableObject.defineClass(sharedScope,
                		RuleScriptRhinoEntityInstanceObject.class);
                ScriptableObject.defineClass(sharedScope,
                  RuleScriptRhinoTemporalValue.class);
                ScriptableObject.defineClass(sharedScope,
                  RuleScriptRhinoYearMonthDay.class);
                ScriptableObject.defineClass(sharedScope,
                  RuleScriptRhinoTimeOfDay.class);
                
                ScriptableObject.putProperty(sharedScope, "console", Context.javaToJS(new RuleScriptRhinoConsole(), sharedScope));
                // Once sealed, Rhino rejects changes to the shared objects, so one rulebase's
                // scripts cannot alter what another rulebase sees.
                sharedScope.sealObject();
            } catch (Exception ex) {
            	throw new RuntimeException(ex);
            } finally {
                Context.exit();
            }	
    	}
		return _contextFactory;
    }
        
    public RuleScriptRhinoRulebaseContext(List<String> names, List<String> scripts)
      {
        Context context = getContextFactory().enterContext();
        
        try
          {
            // With a null parent this is a top-level scope, so globals defined by the scripts land
            // here and not in the shared scope.
            scope = context.newObject(sharedScope);
            scope.setPrototype(sharedScope);
            scope.setParentScope(null);

            // Names and scripts are paired by index and evaluated in list order, so later scripts
            // can use functions defined by earlier ones.
            for (int idx=0; idx<names.size(); idx++)
              load(context, names.get(idx), scripts.get(idx));
          }
        finally
          {
            Context.exit();
            context = null;
          }
      }

    private void load(Context context, String scriptName, String script)
      {
        try
          {
            context.evaluateString(scope, script, scriptName, 1, null);
          }
        catch (RhinoException ex)
          {
            // Compile and run errors become RuleScriptException carrying the script name and line.
            throw new RuleScriptException(ex.getMessage(),
              ex.sourceName(), ex.lineNumber());
          }
      }

    public Scriptable getScope()
      {
        return scope;
      }

    public RuleScriptSessionContext newSessionContext(Session session)
      {
        return new RuleScriptRhinoSessionContext(this, session);
      }
  }
