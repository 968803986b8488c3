/*
 * Decides control state from whether a control collects relevant information, as judged by the
 * interview's relevance data. evaluate combines the RELEVANT or NOT_RELEVANT operator with the
 * expression type. collectsRelevantInfo walks the control and, for containers, its children,
 * checking attributes of editable input controls and relationships of relationship and entity
 * collect controls.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.InterviewRelevanceData;
import com.oracle.determinations.interview.engine.screens.template.ConditionalExpressionTemplate;
import com.oracle.determinations.interview.engine.screens.template.ExpressionOperator;
import com.oracle.determinations.interview.engine.screens.template.ExpressionType;

/**
 * Represents a "relevance" expression, evaluated against the relevance data of the interview.
 * 
 */
public class RelevanceEvalExpression implements StateExpression
{
  private final InterviewControl ctrl;
  private final InterviewRelevanceData relData;
  private final ConditionalExpressionTemplate expr;
  
  public RelevanceEvalExpression(ConditionalExpressionTemplate expr,InterviewControl ctrl,InterviewRelevanceData relData)
  {
    this.ctrl = ctrl;
    this.relData = relData;
    this.expr = expr;
    
    // Only the two relevance operators are accepted, so evaluate never sees any other operator.
    if ( expr.getOp() != ExpressionOperator.RELEVANT && expr.getOp() != ExpressionOperator.NOT_RELEVANT )
      throw new IllegalArgumentException("expression is not relevance expression");
  }

  public InterviewControl getCtrl()
  {
    return ctrl;
  }

  @Override
  public ConditionalExpressionTemplate getExpression()
  {
    return expr;
  }
  
  @Override
  public boolean evaluate() 
  {
    boolean isRelevant = collectsRelevantInfo(ctrl,relData);
    // Example: op NOT_RELEVANT with a control that is not relevant gives result true. Then an IF
    // expression returns true, and any other expression type returns false, which inverts the
    // result.
    boolean result =  expr.getOp() == ExpressionOperator.RELEVANT && isRelevant 
    || expr.getOp() == ExpressionOperator.NOT_RELEVANT && ! isRelevant;
    return (expr.getExprType() == ExpressionType.IF) == result;
  }

  
  
  /**
   * 
   * @return Returns whether or not this control collects any relevant information, as judged by the supplied relevance data.
   */
  public static boolean collectsRelevantInfo(InterviewControl ctrl,InterviewRelevanceData relData)
  {
    // A hidden control never counts as relevant, and neither do its children.
    if ( ctrl.isVisible() )
    {
      // Read-only input controls skip the attribute check and only reach the container check
      // below.
      if ( ctrl instanceof InputInterviewControl && ! ((InputInterviewControl)ctrl).isReadOnly() )
      {
        EntityInstance inst = ctrl.getContext().findEntityInstance(ctrl.getInterviewSession());
        Attribute attr = ((InputInterviewControl)ctrl).getAttribute();
        if ( inst != null && relData.isAttributeRelevant(inst,attr ) )
          return true;
      } 
      else if ( ctrl instanceof ReferenceRelationshipInterviewControl || ctrl instanceof EntityCollectInterviewControl )
      {
          EntityInstance inst = ctrl.getContext().findEntityInstance(ctrl.getInterviewSession());
          
          Relationship rel =  ctrl instanceof ReferenceRelationshipInterviewControl ?
            ((ReferenceRelationshipInterviewControl)ctrl).getRelationship() : ((EntityCollectInterviewControl)ctrl).getRelationship();
        
          if ( inst != null && relData.isRelationshipRelevant(inst,rel) )
            return true;
        
      }
  
      // Recurses into containers other than explanation controls and stops at the first relevant
      // child.
      if ( ctrl instanceof InterviewControlContainer && ! (ctrl instanceof ExplanationInterviewControl) )
      {
        for ( InterviewControl childCtrl : ((InterviewControlContainer)ctrl).getControls() )
        {
          if ( collectsRelevantInfo(childCtrl,relData))
            return true;
        }
      }
    
    }
    return false;
  }
}
