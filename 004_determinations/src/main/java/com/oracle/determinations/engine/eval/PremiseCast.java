package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;

/**
 * Converts a text value to a boolean.
 */
public final class PremiseCast
 extends NonConditionalSimpleUnaryExpression
{
 public PremiseCast(Expression subExpression)
 {
  super(subExpression);
  // bit 2 marks a text value type
  if((subExpression.getValueType() & AttributeType.TEXT) == 0)
  {
   throw new IllegalArgumentException("Cannot cast non-text values to booleans: " + subExpression.toString());
  } // end of if((subExpression.getValueType() & AttributeType.TEXT) == 0)
 } // end of PremiseCast(...)

 public Object evaluateSliceNonConditional(EntityInstance scope, Object[] args)
 {
  Object result = args[0];
  // Boolean.valueOf gives TRUE only for "true" in any letter case. Any other text, or null, gives
  // FALSE.
  return Boolean.valueOf((String)result);
 } // end of evaluateSliceNonConditional(...)
 
 public byte getValueType()
 {
  return AttributeType.BOOLEAN;
 } // end of getValueType()
 
 public String toString()
 {
  return "PremiseCast {}";
 } // end of toString()
 
} // end of class PremiseCast
