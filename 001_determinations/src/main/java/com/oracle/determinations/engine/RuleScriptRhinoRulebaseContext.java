/*
 * Builds the Rhino scope that a rulebase's rule scripts run in. On first use a context factory is
 * created, and one process-wide shared scope is filled with the standard JavaScript objects, the
 * host classes and a console object, then sealed. Each instance makes its own scope that inherits
 * from that shared scope and evaluates the named scripts into it in list order. Session contexts
 * built from it read that scope through getScope.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.RuleScriptException;

import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The implementation of RuleScriptRulebaseContext for Rhino
 */

class RuleScriptRhinoRulebaseContext implements RuleScriptRulebaseContext
{
   private static ScriptableObject sharedScope;
   private Scriptable scope;
   
   private static RuleScriptRhinoContextFactory _contextFactory = null;
   public static synchronized RuleScriptRhinoContextFactory getContextFactory()
   {
      // The factory and the shared scope are built together on the first call, so the constructor
      // must come through here before it uses sharedScope.
      if(_contextFactory == null)
      {
         _contextFactory = new RuleScriptRhinoContextFactory();
         Context cx = _contextFactory.enterContext();
         
         try
         {
            sharedScope = cx.initStandardObjects();
            ScriptableObject.defineClass(sharedScope,RuleScriptRhinoEntityInstanceObject.class);
            ScriptableObject.defineClass(sharedScope, RuleScriptRhinoTemporalValue.class);
            ScriptableObject.defineClass(sharedScope, RuleScriptRhinoYearMonthDay.class);
            ScriptableObject.defineClass(sharedScope, RuleScriptRhinoTimeOfDay.class);
            ScriptableObject.putProperty(sharedScope, "console", Context.javaToJS(new RuleScriptRhinoConsole(), sharedScope));
            sharedScope.sealObject();            
         }  
         catch(Exception ex)
         {
            throw new RuntimeException(ex); 
         }
         finally
         {
            // Each enterContext must be matched by Context.exit on the same thread, even when
            // setup throws.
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
         // The prototype is the shared scope and there is no parent, so lookups fall back to the
         // shared objects while the scripts' top-level definitions stay in this scope.
         scope = context.newObject(sharedScope);
         scope.setPrototype(sharedScope);
         scope.setParentScope(null);
         
         // names and scripts are read by the same index, and names decides how many scripts are
         // loaded.
         for(int idx = 0; idx < names.size(); idx++)
         {
            load(context, names.get(idx), scripts.get(idx));
         }
      }
      finally
      {
         Context.exit(); context = null;
      }
   }
   
   private void load(Context context,String scriptName, String script)
   {
      try
      {
         // Source lines count from 1 under scriptName, so a RuleScriptException reports where in
         // that script evaluation failed.
         context.evaluateString(scope, script, scriptName, 1, null);
      }
      catch(RhinoException ex)
      {
         throw new RuleScriptException(ex.getMessage(),ex.sourceName(),ex.lineNumber());
      }
   }
   
   public Scriptable getScope()
   {
      return scope;
   }
   
   public RuleScriptSessionContext newSessionContext(Session session)
   {
      return new RuleScriptRhinoSessionContext(this,session);
   }
}
