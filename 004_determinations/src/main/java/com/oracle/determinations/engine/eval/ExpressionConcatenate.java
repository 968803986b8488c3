/*
 * Builds a text value by formatting each evaluated operand with the session's formatter and
 * joining the results in order. Operands line up by index with m_SubExpressions, so each value is
 * formatted by the value type of the sub-expression that produced it.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Session;

import java.util.Arrays;

public final class ExpressionConcatenate
   extends NonConditionalSimpleExpression
{
   // Construction

   public ExpressionConcatenate(Expression[] subExpressions)
   {
      super(subExpressions);
   }

   // Operations

   @Override
   public Object evaluateSliceNonConditional(EntityInstance entityInstance, Object[] operands)
   {
      Session sessionContext = entityInstance.getSession();
      StringBuffer result = new StringBuffer();

      // The loop runs over the operands, so with none the result is an empty string.
      int count = operands.length;

      for (int idx = 0; idx < count; ++idx)
         {
         Expression expr = m_SubExpressions[idx];
         byte       type = expr.getValueType();
         Object     res = operands[idx];

         // Attribute references pass their attribute and the entity instance so the formatter can
         // apply attribute-specific formatting. Other sub-expressions get null for both.
         if (expr instanceof ExpressionAttributeRef)
            {
            Attribute attribute = ((ExpressionAttributeRef) expr).getAttribute();

            result.append(sessionContext.getFormatter().format(type, res, attribute, entityInstance));
            }
         else
            result.append(sessionContext.getFormatter().format(type, res, null, null));
         }

      return result.toString();
   }

   // Expression interface

   @Override
   public byte getValueType()
   {
      // text value type
      return AttributeType.TEXT;
   }

   @Override
   public String toString()
   {
      return "ExpressionConcatenate { children = " + Arrays.toString(m_SubExpressions) + " }";
   }
}
