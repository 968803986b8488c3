/*
 * Attribute rule that sets its attribute to the value of one expression unless the user has set
 * that attribute on the instance. setValue checks type compatibility when the expression is
 * supplied; think evaluates the expression and infers the result; backwardChain and
 * visitExpressions hand the same expression on to the reporter or visitor.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionVisitor;
import com.oracle.determinations.engine.eval.Relevance;

/**
 * Rule that evaluates to a given expression.
 */

final class RuleSimpleValue extends AbstractAttributeRule
{
   private Expression m_ValueExpr;
   /**
    * Passed as the scope id of each EvaluationContext built here; it stays null unless setScopeId
    * is called.
    */
   private String     m_ScopeId;

   public RuleSimpleValue(Attribute attr)
   {
      super(attr);
   }

   public void setValue(Expression valueExpr)
   {
      // The check runs when the expression is set, not each time it is evaluated.
      if(!AttributeType.isCompatible(m_Attribute.getValueType(), valueExpr.getValueType()))
      {
         throw new IllegalArgumentException("Incompatible value for " + 
                                            m_Attribute.getName() + ". Cannot use " +
                                            AttributeType.toString(valueExpr.getValueType()) + " as a " +
                                            AttributeType.toString(m_Attribute.getValueType()));
      }

      m_ValueExpr = valueExpr;
   }

   public void setScopeId(String scopeId)
   {
      m_ScopeId = scopeId;
   }

   protected void think(EntityInstance instance)
   {
      // A user-set value takes priority, so nothing is inferred for that instance.
      if(m_Attribute.isUserSet(instance))return;
      
      EvaluationContext ctx = new EvaluationContext(null, m_ScopeId, instance);
      // Whatever the expression yields, including null or uncertain, is inferred unchanged.
      Object v = m_ValueExpr.evaluate(ctx, instance);

      m_Attribute.inferValue(instance, v);
   }

   public void backwardChain(EntityInstance instance, BackwardChainReporter reporter, Relevance ruleRelevance)
   {
      EvaluationContext ctx = new EvaluationContext(null, m_ScopeId, instance);
      m_ValueExpr.backwardChain(ctx, instance, reporter, ruleRelevance);
   }

   public void visitExpressions(ExpressionVisitor visitor, Object arg)
   {
      visitor.visitExpression(m_ValueExpr, arg);
   }

   public String toString()
   {
      return "RuleSimpleValue { Entity = " + m_Entity + " ; attribute = " + m_Attribute + " ; value = " + m_ValueExpr + " }";
   }
}
