/*
 * Evaluates an attribute-based conditional expression on the server side. It finds the context
 * instance in the interview session and reads the expression's attribute value for it. The
 * comparison itself is left to ClientEvalExpression.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ConditionalExpressionTemplate;

/**
 * Represents state depending on attribute values held in the interview session.
 * 
 */
public final class ServerEvalExpression implements StateExpression
{
  private final ConditionalExpressionTemplate expr;
  private final InterviewInstanceIdentifier evalContext;
  private final InterviewSession session;
  
  ServerEvalExpression(ConditionalExpressionTemplate expr,InterviewSession session,InterviewInstanceIdentifier evalContext)
  {
    this.expr = expr;
    this.evalContext = evalContext;
    this.session = session;
    
    // Precondition checked at construction: the expression must name an attribute, because
    // evaluate reads that attribute's value.
    if ( expr.getAttribute() == null )
      throw new IllegalArgumentException("Expected Attribute conditional expression");
  }
  
  @Override
  public ConditionalExpressionTemplate getExpression()
  {
    return expr;
  }
  
  public InterviewInstanceIdentifier getEvalContext()
  {
    return evalContext;
  }
  
  
  @Override
  public boolean evaluate() 
  {
    // A null context, or an instance not found in the session, passes a null value to the
    // comparison instead of failing.
    EntityInstance evalInst = evalContext != null ?  evalContext.findEntityInstance(session) : null;
    return ClientEvalExpression.evaluateExpression(expr, evalInst != null ? expr.getAttribute().getValue(evalInst) : null);
  }

}
