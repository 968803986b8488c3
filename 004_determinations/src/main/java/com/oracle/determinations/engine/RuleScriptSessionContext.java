package com.oracle.determinations.engine;

/**
 * See RuleScriptRulebaseContext.
 */
public interface RuleScriptSessionContext
{
  /**
   * Run scripts that are active based on running rules.  Depending on the stability of the active rules,
   * this may do additional thinks over those rules.
   */
  public void runScriptRules(boolean[] activeRules);

  /**
   * Enter the think for this session.  Implementations must track recursive calls and not
   * truly enter the think until the last matching call is made to exitThink.
   */
  public void enterThink();

  /**
   * See enterThink.
   */
  public void exitThink();
}
