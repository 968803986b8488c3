package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * Tests whether the sub-expression has a known, certain value.
 */
public final class PremiseCertain
 extends SimpleUnaryExpression
{
 public PremiseCertain(Expression subExpression)
 {
  super(subExpression);
 } // end of PremiseCertain(...)

 
 public Object evaluateSlice(EntityInstance scope, YearMonthDay startDate, YearMonthDay endDate, Object[] params,
                             Relevance[] relevance)
 {
  Object obj = params[0];
  // Set relevance metadata
  Relevance.setRelevance(relevance, 0, startDate, endDate);
  // Uncertain maps to FALSE and any other known value to TRUE. Unknown (null) stays unknown.
  if(obj == Uncertain.INSTANCE)
  {
   return Boolean.FALSE;
  } // end of if(obj == Uncertain.INSTANCE)
  else if(obj != null)
  {
   return Boolean.TRUE;
  } // end of else if(obj != null)
  else
  {
   return null;
  } // end of else
 } // end of evaluateSlice(...)
 
 public byte getValueType()
 {
  return AttributeType.BOOLEAN;
 } // end of getValueType()

 
 public String toString()
 {
  return "PremiseCertain { expression = " + m_Left + " }";
 } // end of toString()

 
} // end of class PremiseCertain
