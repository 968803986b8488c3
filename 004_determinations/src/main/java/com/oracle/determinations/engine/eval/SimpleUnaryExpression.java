/*
 * Base for expressions with one operand. Evaluation computes the operand once and hands it to
 * TemporalEvaluation, with this object as the SliceEvaluator, so subclasses only supply
 * evaluateSlice and getValueType. Backward chaining either passes straight to the operand with
 * full relevance or first runs the slice logic to find which periods of the operand matter. The
 * operand is fixed at construction and is also exposed to visitors and to callers of
 * getChildExpression.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.temporal.TemporalEvaluation;
import com.oracle.determinations.util.datetime.YearMonthDay;

public abstract class SimpleUnaryExpression implements Expression, SliceEvaluator
{
  public SimpleUnaryExpression(Expression left)
   {
    m_Left = left;
   }

  /* (non-Javadoc)
   * @see com.oracle.determinations.engine.eval.Expression#evaluate(com.oracle.determinations.engine.eval.EvaluationContext, com.oracle.determinations.engine.EntityInstance)
   */
  public Object evaluate(EvaluationContext evalContext, EntityInstance instance)
   {
    // The operand is evaluated once and wrapped as a one-element array, which is the shape of the
    // vals array that evaluateSlice receives.
    Object[] values = new Object[]{m_Left.evaluate(evalContext, instance)};
    return TemporalEvaluation.evaluateWithSlices(instance, values, this.getTemporalSliceMask(), this);
   }

  /* (non-Javadoc)
   * @see com.oracle.determinations.engine.eval.Expression#backwardChain(com.oracle.determinations.engine.eval.EvaluationContext, com.oracle.determinations.engine.EntityInstance, com.oracle.determinations.engine.eval.BackwardChainReporter, com.oracle.determinations.engine.eval.Relevance)
   */
  public void backwardChain(EvaluationContext evalContext, EntityInstance instance, BackwardChainReporter reporter, Relevance expressionRelevance)
   {
    // With the ALL flag every part of the operand counts as relevant, so the slice analysis is
    // skipped and the operand is chained with Relevance.ALWAYS.
    if (reporter.getFlags() == BackwardChainFlags.ALL)
     {
      m_Left.backwardChain(evalContext, instance, reporter, Relevance.ALWAYS);
      return;
     }

    // Otherwise the operand's value is needed so the slice pass can record in relevance[0] which
    // periods of it affect this expression's result.
    Object[] values = new Object[]{m_Left.evaluate(evalContext, instance)};
    Relevance[] relevance = new Relevance[]{new Relevance()};
    TemporalEvaluation.backwardChainWithSlices(instance, expressionRelevance, values, this.getTemporalSliceMask(), this, relevance);
    // The operand is chained only if some period was found relevant, unless ALL_WITH_RELEVANCE
    // asks for chaining anyway; in that case the computed relevance is passed down even if it is
    // empty.
    if (relevance[0].hasRelevance() || reporter.getFlags() == BackwardChainFlags.ALL_WITH_RELEVANCE)
     {
      m_Left.backwardChain(evalContext, instance, reporter, relevance[0]);
     }
   }

  /**
   * The mask is passed to TemporalEvaluation in both evaluate and backwardChain; subclasses can
   * override this null default.
   */
  public boolean[] getTemporalSliceMask()
   {
    return null;
   }

  /* (non-Javadoc)
   * @see com.oracle.determinations.engine.eval.Expression#getValueType()
   */
  public abstract byte getValueType();

  /* (non-Javadoc)
   * @see com.oracle.determinations.engine.eval.SliceEvaluator#evaluateSlice(com.oracle.determinations.engine.EntityInstance, com.oracle.determinations.util.datetime.YearMonthDay, com.oracle.determinations.util.datetime.YearMonthDay, java.lang.Object[], com.oracle.determinations.engine.eval.Relevance[])
   */
  public abstract Object evaluateSlice(EntityInstance instance, YearMonthDay start, YearMonthDay end, Object[] vals, Relevance[] valRelevance);

  /* (non-Javadoc)
   * @see com.oracle.determinations.engine.eval.Expression#acceptChildren(com.oracle.determinations.engine.eval.ExpressionVisitor, java.lang.Object)
   */
  public void acceptChildren(ExpressionVisitor visitor, Object args)
   {
    visitor.visitExpression(m_Left, args);
   }

  public Expression getChildExpression()
   {
    return m_Left;
   }

  /**
   * The single operand, set once in the constructor and used for evaluation, chaining and
   * visiting.
   */
  protected final Expression m_Left;
}
