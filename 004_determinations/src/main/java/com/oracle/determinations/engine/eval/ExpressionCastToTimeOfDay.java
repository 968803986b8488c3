/*
 * Converts a text sub-expression into a time-of-day value through TimeOfDay.parse, giving
 * Uncertain when parsing fails. The constructor requires the sub-expression's type bitmask to
 * include the text bit, and evaluation receives the evaluated text as the only operand.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.TimeOfDay;

public final class ExpressionCastToTimeOfDay
   extends NonConditionalSimpleUnaryExpression
{
   // Construction

   public ExpressionCastToTimeOfDay(Expression subExpression)
   {
      super(subExpression);

      byte subType = subExpression.getValueType();

      // 2 is the text value type
      if ((subType & AttributeType.TEXT) == 0)
         throw new IllegalArgumentException("Can not cast non-text value to time of day: " + subExpression.toString());
   }

   // Operations

   @Override
   public Object evaluateSliceNonConditional(EntityInstance entityInstance, Object[] operands)
   {
      try
         {
         return TimeOfDay.parse((String) operands[0]);
         }
      catch (Exception e)
         {
         // Any exception, whether from parsing or from casting a non-String operand, becomes
         // Uncertain instead of propagating.
         return Uncertain.INSTANCE;
         }
   }

   // Expression interface

   public byte getValueType()
   {
      // time-of-day value type
      return AttributeType.TIME_OF_DAY;
   }

   public String toString()
   {
      return "ExpressionCastToTimeOfDay {}";
   }
}
