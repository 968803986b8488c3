/*
 * Connects one engine session to Rhino. enterThink and exitThink count nesting so that a Rhino
 * Context is entered on the outermost enter and exited on the matching outermost exit, and
 * getContext returns null outside that bracket. runScriptRules binds this object to a thread-local
 * for each script call, so wrapper code finds it through getActiveScriptContext, and records the
 * running script so the validate methods can check its read and write permissions. Errors from a
 * script call are rethrown as RuleScriptException.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.RuleScriptException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

class RuleScriptRhinoSessionContext implements RuleScriptSessionContext
  {
    private RuleScriptRhinoRulebaseContext rulebaseContext;
    private Session session;
    private Context context;
    private int contextDepth;
    private RuleScript currentlyExecutingScript;
    
    /**
     * Set only for the duration of each script function call and removed afterwards.
     */
    static ThreadLocal<RuleScriptRhinoSessionContext>
      boundScriptContext = new ThreadLocal<RuleScriptRhinoSessionContext>();

    static RuleScriptRhinoSessionContext getActiveScriptContext()
      {
        return boundScriptContext.get();
      }

    public RuleScriptRhinoSessionContext()
      {
      }

    public RuleScriptRhinoSessionContext(RuleScriptRhinoRulebaseContext rulebaseContext, Session session)
      {
        this.rulebaseContext = rulebaseContext;
        this.session = session;
      }
    public Scriptable getScope()
      {
        return rulebaseContext.getScope();
      }

    public Context getContext()
      {
        return context;
      }

    public RuleScript getCurrentlyExecutingScript()
      {
        return currentlyExecutingScript;
      }

    /**
     * Rhino binds an entered Context to the current thread, so enter and exit calls must balance
     * and happen on the same thread.
     */
    public void enterThink()
      {
        if (contextDepth == 0)
          context = RuleScriptRhinoRulebaseContext.getContextFactory().enterContext();

        contextDepth++;
      }

    public void exitThink()
      {
        contextDepth--;
        if (contextDepth == 0)
          {
            Context.exit();
            context = null;
          }
      }

    /**
     * dirtyScripts is indexed by script ID; each flagged script whose function exists in the scope
     * is called once with the global entity wrapper. With flags {true, false}, script 0 runs,
     * script 1 is skipped, and both flags end false.
     */
    public void runScriptRules(boolean[] dirtyScripts)
      {
        Rulebase rulebase = session.getRulebase();
        Scriptable scope = getScope();

        // Built before any call, through this context's Context, so enterThink must already have
        // been called.
        RuleScriptRhinoEntityInstanceObject globals =
          RuleScriptRhinoEntityInstanceObject.fromEntityInstance(
            this, session.getGlobalEntityInstance());

        for (RuleScript script : rulebase.getRuleScripts())
          {
            if (dirtyScripts[script.getID()] == false)
              continue;

            // Cleared before the call, so a script whose function is missing or whose call fails
            // is not retried.
            dirtyScripts[script.getID()] = false;

            String functionName = script.getFunctionName();
            if (ScriptableObject.hasProperty(scope, functionName))
              {
                try
                  {
                    boundScriptContext.set(this);
                    currentlyExecutingScript = script;

                    ScriptableObject.callMethod(scope, functionName,
                        new Object[] { globals });
                  }
                catch (WrappedException ex)
                  {
                    Throwable wex = ex.getWrappedException();
                    // A RuleScriptException from wrapper code, such as a permission failure, is
                    // rethrown with the script's source name and line filled in; any other wrapped
                    // throwable keeps only its message.
                    if (wex instanceof RuleScriptException) {
                      RuleScriptException rsx = (RuleScriptException)wex;
                      rsx.source = ex.sourceName();
                      rsx.line = ex.lineNumber();

                      throw rsx;
                    }

                    throw new RuleScriptException(wex.getMessage(),
                        ex.sourceName(), ex.lineNumber());
                  }
                catch (RhinoException ex)
                  {
                    throw new RuleScriptException(ex.getMessage(),
                        ex.sourceName(), ex.lineNumber());
                  }
                catch (RuntimeException ex)
                  {
                    // Plain runtime exceptions, such as an unknown property name, carry no script
                    // line, so -1 is used and the function name is prefixed to the message.
                    throw new RuleScriptException(currentlyExecutingScript.
                      getFunctionName() + ": " + ex.getMessage(),
                      currentlyExecutingScript.getSourceFile(), -1);
                  }
                finally
                  {
                    // Cleared in finally so later work on this thread never sees a stale script or
                    // bound context.
                    currentlyExecutingScript = null;
                    boundScriptContext.remove();
                  }
              }
          }
      }

    public void log(String text)
      {
        session.thinkLogWriteLine(text);
      }

    public String getClassName()
      {
        return "SessionScriptContext";
      }

    /**
     * Only valid while a script is running, because currentlyExecutingScript is null otherwise;
     * the exception is wrapped so Rhino propagates it and runScriptRules restores source and line.
     */
    public void validateReadFromName(String name)
      {
        if (!currentlyExecutingScript.canRead(name))
          throw new WrappedException(new RuleScriptException(
            currentlyExecutingScript.getFunctionName() +
            " is not permitted to access '" + name + "'"));
      }

    public void validateWriteToName(String name)
      {
        if (!currentlyExecutingScript.canWrite(name))
          throw new WrappedException(new RuleScriptException(
            currentlyExecutingScript.getFunctionName() +
            " is not permitted to update '" + name + "'"));
      }
  }
