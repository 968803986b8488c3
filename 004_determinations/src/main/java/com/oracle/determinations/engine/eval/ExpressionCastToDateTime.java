/*
 * Converts a text sub-expression into a date-time value, yielding Uncertain when the text cannot
 * be read. The constructor rejects sub-expressions whose value-type bitmask lacks the text bit.
 * evaluateSliceNonConditional receives the already evaluated text as its single operand and parses
 * it in the rulebase's time zone.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.text.DateTimeFormatter;

public final class ExpressionCastToDateTime
   extends NonConditionalSimpleUnaryExpression
{
   // Construction

   public ExpressionCastToDateTime(Expression subExpression)
   {
      super(subExpression);

      byte subType = subExpression.getValueType();

      // 2 is the text value type
      if ((subType & AttributeType.TEXT) == 0)
         throw new IllegalArgumentException("Cannot cast non-text values to dates: " + subExpression.toString());
   }

   // Operations

   @Override
   public Object evaluateSliceNonConditional(EntityInstance entityInstance, Object[] operands)
   {
      Object value = operands[0];

      try
         {
         // ISO format is tried first. Any exception, including a ClassCastException from a
         // non-String operand, moves on to the default format.
         return DateTimeFormatter.parseISO(entityInstance.getEntity().getRulebase().getTimeZone(),
                                           (String) value);
         }
      catch (Exception e)
         {
         try
            {
            return DateTimeFormatter.parseDefault(entityInstance.getEntity().getRulebase().getTimeZone(), (String) value);
            }
         catch (Exception f)
            {
            // Both parsers failed, so the result is Uncertain rather than an error.
            return Uncertain.INSTANCE;
            }
         }
   }

   // Expression interface

   public byte getValueType()
   {
      // date-time value type
      return AttributeType.DATETIME;
   }

   public String toString()
   {
      return "ExpressionCastToDateTime {}";
   }
}
