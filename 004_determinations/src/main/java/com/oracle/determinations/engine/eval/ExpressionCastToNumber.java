/*
 * Converts a text sub-expression into a number, returning Uncertain for text that does not parse
 * or that gives a value DoubleUtil.isFinite rejects. The constructor accepts only sub-expressions
 * whose type bitmask includes the text bit. Evaluation passes the single operand to
 * parseFiniteNumber, which other classes in the package can also call.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.util.DoubleUtil;

public final class ExpressionCastToNumber
   extends NonConditionalSimpleUnaryExpression
{
   // Construction

   public ExpressionCastToNumber(Expression subExpression)
   {
      super(subExpression);

      byte subType = subExpression.getValueType();

      // 2 is the text value type
      if ((subType & 2) == 0)
         throw new IllegalArgumentException("Cannot cast non-text values to numbers: " + subExpression.toString());
   }

   // Operations

   static Object parseFiniteNumber(String value)
   {
      try
         {
         // Double.valueOf accepts forms such as " 1.5 ", "1e3" or "NaN", and throws on null, which
         // lands in the catch below.
         double v = Double.valueOf(value).doubleValue();

         if (DoubleUtil.isFinite(v))
            return Double.valueOf(v);
         }
      catch (Exception e)
         {
         // not a number: treated as uncertain below
         }
      return Uncertain.INSTANCE;
   }

   @Override
   public Object evaluateSliceNonConditional(EntityInstance entityInstance, Object[] operands)
   {
      return parseFiniteNumber((String) operands[0]);
   }

   // Expression interface

   public byte getValueType()
   {
      // number value type
      return 4;
   }

   public String toString()
   {
      return "ExpressionCastToNumber {}";
   }
}
