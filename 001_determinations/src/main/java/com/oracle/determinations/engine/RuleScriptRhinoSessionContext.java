/*
 * Runs a rulebase's rule-script functions for one session against the rulebase's scope. enterThink
 * and exitThink keep a Rhino Context open across nested calls, and runScriptRules needs that
 * Context to be open on the same thread. While a script function runs, this object is bound to the
 * thread and the running script is recorded, so host objects can find it through
 * getActiveScriptContext and check access with the validate methods. Script failures come out as
 * RuleScriptException carrying a source name and line.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.RuleScriptException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

/**
 * The implementation of RuleScriptSessionContext for Rhino
 */

class RuleScriptRhinoSessionContext implements RuleScriptSessionContext
{
   private RuleScriptRhinoRulebaseContext rulebaseContext;
   private Session                        session;
   private Context                        context;
   /**
    * Nesting count of enterThink calls: only the step from 0 to 1 enters a Context and only the
    * step back to 0 exits it, so inner calls reuse the outer Context.
    */
   private int                            contextDepth;
   private RuleScript                     currentlyExecutingScript;    
   
   /**
    * Set only for the length of one script function call and removed in finally, so outside that
    * call getActiveScriptContext returns null on this thread.
    */
   static ThreadLocal<RuleScriptRhinoSessionContext> boundScriptContext = new ThreadLocal<RuleScriptRhinoSessionContext>(); 
   
   static RuleScriptRhinoSessionContext getActiveScriptContext()
   {
      return boundScriptContext.get();
   }
   public RuleScriptRhinoSessionContext()
   {
   }
   
   public RuleScriptRhinoSessionContext(RuleScriptRhinoRulebaseContext rulebaseContext,Session session)
   {
      this.rulebaseContext = rulebaseContext;
      this.session         = session;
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

   public void enterThink()
   {
      if(contextDepth == 0)
      {
         context = RuleScriptRhinoRulebaseContext.getContextFactory().enterContext();
      }
      contextDepth++;
   }
   
   public void exitThink()
   {
      contextDepth--;
      if(contextDepth == 0)
      {
         Context.exit(); context = null;
      }
   }
   
   public void runScriptRules(boolean[] dirtyScripts)
   {
      Rulebase rulebase = session.getRulebase();
      Scriptable scope = getScope();
      RuleScriptRhinoEntityInstanceObject globals = 
         RuleScriptRhinoEntityInstanceObject.fromEntityInstance(this,session.getGlobalEntityInstance());

      for(RuleScript script: rulebase.getRuleScripts())
      {
         // dirtyScripts is indexed by script ID, and the flag is cleared before the call, so a
         // script that throws or has no function in scope is not rerun until it is marked dirty
         // again.
         if(!dirtyScripts[script.getID()])continue;
         dirtyScripts[script.getID()] = false;
         
         String functionName = script.getFunctionName();
         if(ScriptableObject.hasProperty(scope,functionName))
         {
            try
            {
               boundScriptContext.set(this);
               currentlyExecutingScript = script;
               // The function gets one argument, the wrapper of the session's global entity
               // instance.
               ScriptableObject.callMethod(scope,functionName,new Object[]{globals});
            }
            catch(WrappedException ex)
            {
               // The validate methods throw RuleScriptException wrapped so that it passes through
               // Rhino; here it is unwrapped and given the script name and line where Rhino raised
               // it.
               Throwable wex = ex.getWrappedException();
               if(wex instanceof RuleScriptException)
               {
                  RuleScriptException rsx = (RuleScriptException)wex;
                  rsx.source = ex.sourceName(); //store the script name in which the error really occurred
                  rsx.line   = ex.lineNumber(); //store the line number of the script in which the error really occurred
                  throw rsx;
               }
               else
               {
                  throw new RuleScriptException(wex.getMessage(),ex.sourceName(),ex.lineNumber());
               }
                  
            }         
            catch(RhinoException ex)
            {
               throw new RuleScriptException(ex.getMessage(),ex.sourceName(),ex.lineNumber());
            }         
            catch(RuntimeException ex)
            {
               // Plain Java failures carry no script position, so the message is prefixed with the
               // function name, the script's source file is used and the line is -1.
               throw new RuleScriptException(currentlyExecutingScript.getFunctionName() + ": " + ex.getMessage(),currentlyExecutingScript.getSourceFile(),-1);
            }         
            finally
            {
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
   
   public void validateReadFromName(String name)
   {
      // Relies on currentlyExecutingScript, which is set only while runScriptRules is calling a
      // script function.
      if(!currentlyExecutingScript.canRead(name))
      {
         throw new WrappedException(new RuleScriptException(currentlyExecutingScript.getFunctionName() + " is not permitted to access '" + name + "'"));
      }
   }

   public void validateWriteToName(String name)
   {
      if(!currentlyExecutingScript.canWrite(name))
      {
         throw new WrappedException(new RuleScriptException(currentlyExecutingScript.getFunctionName() + " is not permitted to update '" + name + "'"));
      }
   }
}
