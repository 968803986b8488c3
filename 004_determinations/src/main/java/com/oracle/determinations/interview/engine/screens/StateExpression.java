/*
 * Contract for a condition that evaluates to a boolean and exposes its template.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.screens.template.ConditionalExpressionTemplate;

public interface StateExpression {
  public boolean evaluate();
  public ConditionalExpressionTemplate getExpression();
}
