/*
 * Limits the Java classes Rhino scripts can see to a fixed allow-list. The list holds two
 * date/time types, java.util.Date, the console and the containment wrapper; any other class name
 * is hidden.
 */
package com.oracle.determinations.engine;

import java.util.HashSet;

import org.mozilla.javascript.ClassShutter;

class RuleScriptRhinoClassShutter implements ClassShutter {

	static HashSet<String> legitimateClasses;
	
	static {
		legitimateClasses = new HashSet<String>();
		legitimateClasses.add("com.oracle.determinations.util.datetime.YearMonthDay");
		legitimateClasses.add("com.oracle.determinations.util.datetime.TimeOfDay");
		legitimateClasses.add("java.util.Date");
		legitimateClasses.add("com.oracle.determinations.engine.RuleScriptRhinoConsole");
		legitimateClasses.add("com.oracle.determinations.engine.RuleScriptRhinoContainmentRelationshipObject");
	}
	
	@Override
	public boolean visibleToScripts(String className) {
		return legitimateClasses.contains(className);
	}

}
