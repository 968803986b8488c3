package com.oracle.determinations.engine;

/**
 * Interface used to pass around the overall rulebase script state.  This should not need to be modified, it's only
 * used to abstract the details of the script environment from the rest of the engine.
 */
public interface RuleScriptRulebaseContext
{
  /**
   * Create a new RuleScriptSessionContext for this rulebase.
   */
  public RuleScriptSessionContext newSessionContext(Session session);
}
