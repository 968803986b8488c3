/*
 * Holds a rulebase's script names, sources and parsed rule scripts. It creates a Graal session
 * context bound to itself for each session.
 */
package com.oracle.determinations.engine;

import java.util.List;

public class RuleScriptGraalRulebaseContext implements RuleScriptRulebaseContext {

	List<String> names;
	List<String> scripts;
	List<RuleScript> ruleScripts;
	
	RuleScriptGraalRulebaseContext(List<String> names,List<String> scripts,List<RuleScript> ruleScripts){
		this.names = names;
		this.scripts = scripts;
		this.ruleScripts = ruleScripts;
	}
	
	@Override
	public RuleScriptSessionContext newSessionContext(Session session) {
		return new RuleScriptGraalSessionContext(this,session);
	}
	
}
