/*
 * Forwards script log messages to the active session context and drops them when none is active.
 */
package com.oracle.determinations.engine;

public class RuleScriptRhinoConsole {

	public void log(String message) {
		RuleScriptRhinoSessionContext context = RuleScriptRhinoSessionContext.getActiveScriptContext();
		if (context != null)
			context.log(message);
	}
}
