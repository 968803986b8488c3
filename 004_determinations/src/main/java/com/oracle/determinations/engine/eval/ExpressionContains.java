/*
 * Tests, without regard to case, whether one text value contains another, producing a boolean.
 * Both sub-expressions must carry the text bit in their value types, which is checked at
 * construction. Evaluation gets the two evaluated strings in the order text, then substring.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;

import java.io.ObjectStreamException;

public final class ExpressionContains
   extends NonConditionalSimpleBinaryExpression
{
   // Construction

   public ExpressionContains(Expression textExpression, Expression substringExpression)
   {
      super(textExpression, substringExpression);

      // 2 is the text value type
      if ((textExpression.getValueType() & AttributeType.TEXT) == 0)
         throw new IllegalArgumentException("Contains expression needs a text expression as its first parameter, got " + AttributeType.toString(textExpression.getValueType()));

      if ((substringExpression.getValueType() & AttributeType.TEXT) == 0)
         throw new IllegalArgumentException("Contains expression needs a text expression as its second parameter, got " + AttributeType.toString(substringExpression.getValueType()));
   }

   // Operations

   @Override
   public Object evaluateSliceNonConditional(EntityInstance entityInstance, Object[] operands)
   {
      boolean result;

      Object textObject = operands[0];
      Object substringObject = operands[1];

      String textValue = (String) textObject;
      String substringValue = (String) substringObject;

      // A substring longer than the text cannot match, and an empty substring counts as not
      // contained, so both give false without searching. Otherwise both strings are lowercased
      // with the default locale, so "Hello World" contains "WORLD".
      if (textValue.length() < substringValue.length() || substringValue.length() <= 0)
         result = false;    // -> Optimization
      else
         {
         // case-insensitive search
         if (textValue.toLowerCase().indexOf(substringValue.toLowerCase()) >= 0)
            result = true;
         else
            result = false;
         }

      return result;
   }

   // Expression interface

   @Override
   public byte getValueType()
   {
      // boolean value type
      return AttributeType.BOOLEAN;
   }

   @Override
   public String toString()
   {
      return "ExpressionContains { text = " + m_Left + " ; substring = " + m_Right + " }";
   }

   /**
    * Deserialization replaces the object read with a freshly constructed one, so the text-type
    * checks run again on the restored children.
    */
   private Object readResolve()
      throws ObjectStreamException
   {
      return new ExpressionContains(m_Left, m_Right);
   }
}
