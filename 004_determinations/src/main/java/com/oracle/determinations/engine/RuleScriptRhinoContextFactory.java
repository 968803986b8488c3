/*
 * Configures each new Rhino context to run interpreted, with a stack depth limit, an
 * instruction-count threshold and the class allow-list. Reaching the threshold aborts the script.
 */
package com.oracle.determinations.engine;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.WrappedException;

public class RuleScriptRhinoContextFactory extends ContextFactory {

	private static RuleScriptRhinoClassShutter classShutter = new RuleScriptRhinoClassShutter();
	
	protected  void onContextCreated(Context cx) {
			// Level -1 runs the interpreter, which the instruction observer and the interpreter
			// stack limit rely on.
			cx.setOptimizationLevel(-1);
			cx.setMaximumInterpreterStackDepth(80);
			cx.setInstructionObserverThreshold(600000000);
			cx.setClassShutter(classShutter);
	}
	
	/**
	 * Rhino calls this once the threshold count of instructions has run, so the first call aborts
	 * the script.
	 */
	protected void observeInstructionCount(Context cx, int instructionCount) 
    {
		throw new WrappedException(new RuntimeException("Script taking too long to run"));
    }
}
