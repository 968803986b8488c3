/*
 * Supplies the session's current date as a date-typed leaf expression. It reads no attributes and
 * has no children, so backwardChain reports nothing and acceptChildren visits nothing. The value
 * is fetched from the session on every evaluate call.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;

public final class ExpressionCurrentDate
   implements Expression
{
   // Expression interface

   public Object evaluate(EvaluationContext evalContext, EntityInstance entityInstance)
   {
      return entityInstance.getSession().getCurrentDate();
   }

   public void backwardChain(EvaluationContext            evalContext,
                             EntityInstance               entityInstance,
                             BackwardChainReporter        reporter,
                             Relevance                    expressionRelevance)
   {
   }

   public byte getValueType()
   {
      // date value type
      return AttributeType.DATE;
   }

   public void acceptChildren(ExpressionVisitor pVisitor, Object defaultAnswer) {}

}
