/*
 * Infers one attribute's value from a single expression for each entity instance. The expression
 * is attached with setValue, which checks its type against the attribute's. Both think and
 * backwardChain evaluate it in an EvaluationContext built with the same scope id.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionVisitor;
import com.oracle.determinations.engine.eval.Relevance;

/**
 * Rules for simple attribute values with no formatting.  <p>
 *
 */
final class RuleSimpleValue extends AbstractAttributeRule
{
  /**
   * Create a new rule.
   *
   * @param attr Target attribute.
   */
  public RuleSimpleValue(Attribute attr)
  {
    super(attr);
  }

  /**
   * Set the expression for the value.
   *
   * @param valueExpr Value expression.
   */
  public void setValue(Expression valueExpr)
  {
    // Rejects the expression early, for example a text expression on a number attribute, so a type
    // mismatch is never found during inference.
    if (!AttributeType.isCompatible(m_Attribute.getValueType(), valueExpr.getValueType()))
      throw new IllegalArgumentException("Incompatible value for " + m_Attribute.getName() + ". Cannot use " + AttributeType.toString(valueExpr.getValueType()) + " as a " + AttributeType.toString(m_Attribute.getValueType()));
    m_ValueExpr = valueExpr;
  }

  public void setScopeId(String scopeId)
  {
    m_ScopeId = scopeId;
  }

  @Override
  protected void think(EntityInstance instance)
  {
    // A value set by the user takes priority, so this rule never overwrites it with an inferred
    // one.
    if (m_Attribute.isUserSet(instance))
      return;
    
    EvaluationContext ctx = new EvaluationContext(null, m_ScopeId, instance);
    Object v = m_ValueExpr.evaluate(ctx, instance);
    m_Attribute.inferValue(instance, v); 
  }

  @Override
  public void backwardChain(EntityInstance instance, BackwardChainReporter reporter, Relevance ruleRelevance)
  {
    EvaluationContext ctx = new EvaluationContext(null, m_ScopeId, instance);    
    // Reports what the value expression depends on, using the same context setup as think, without
    // inferring anything.
    m_ValueExpr.backwardChain(ctx, instance, reporter, ruleRelevance);
  }

  @Override
  public void visitExpressions(ExpressionVisitor visitor, Object arg)
  {
    visitor.visitExpression(m_ValueExpr, arg);
  }

  @Override
  public String toString()
  {
    return "RuleSimpleValue { Entity = " + m_Entity + " ; attribute = " + m_Attribute + " ; value = " + m_ValueExpr + " }"; 
  }
  
  /**
   * Must be set through setValue before think, backwardChain or visitExpressions runs.
   */
  private Expression m_ValueExpr;
  private String m_ScopeId; 
}
