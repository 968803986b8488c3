/*
 * Evaluates a binary comparison premise: the two child values are ordered by
 * ExpressionUtils.compare, and the sign of that result is turned into TRUE or FALSE according to
 * one of six operator codes. The operator is checked once in the constructor and kept in m_Op.
 * Both evaluation and toString switch on m_Op, and readResolve sends deserialized objects back
 * through the constructor so the same check applies to them.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ExpressionUtils;

import java.io.ObjectStreamException;

public final class PremiseCompare
 extends NonConditionalSimpleBinaryExpression
{
 private static final long serialVersionUID = 267332545342460062L;

 public static final byte EQUALS = (byte)1;
 public static final byte GREATER_THAN_EQUALS = (byte)2;
 public static final byte GREATER_THAN = (byte)3;
 public static final byte LESS_THAN = (byte)4;
 public static final byte LESS_THAN_EQUALS = (byte)5;
 public static final byte NOT_EQUALS = (byte)6;
 
 private final byte m_Op;
 
 public PremiseCompare(byte op, Expression left, Expression right)
 {
  super(left, right);
  // Operator codes form the contiguous range 1 to 6, so a single range test rejects any other
  // byte, such as 0 or 7.
  if((op < EQUALS) || (op > NOT_EQUALS))
  {
   throw new IllegalArgumentException("Cannot decipher operator " + op);
  } // end of if((op < EQUALS) || (op > NOT_EQUALS))
  m_Op = op;
 } // end of PremiseCompare(...)
 
 public byte getOp()
 {
  return m_Op;
 } // end of getOp()
 
 public Object evaluateSliceNonConditional(EntityInstance scope, Object[] params)
 {
  Object lv = params[0];
  Object rv = params[1];
  // Only the sign of cmp matters. For cmp = -1, LESS_THAN, LESS_THAN_EQUALS and NOT_EQUALS yield
  // TRUE, while EQUALS, GREATER_THAN and GREATER_THAN_EQUALS yield FALSE.
  int cmp = ExpressionUtils.compare(lv, rv);
  boolean bComparison;
  switch(m_Op)
  {
   case EQUALS:
    bComparison = (cmp == 0);
    break;
   case GREATER_THAN_EQUALS:
    bComparison = (cmp >= 0);
    break;
   case GREATER_THAN:
    bComparison = (cmp > 0);
    break;
   case LESS_THAN:
    bComparison = (cmp < 0);
    break;
   case LESS_THAN_EQUALS:
    bComparison = (cmp <= 0);
    break;
   case NOT_EQUALS:
    bComparison = (cmp != 0);
    break;
   // Unreachable as long as the constructor's range check is the only way m_Op gets set.
   default:
    throw new IllegalStateException("Numeric comparison operator is in an unknown state");
  } // end of switch(m_Op)
  if(bComparison)
  {
   return Boolean.TRUE;
  } // end of if(bComparison)
  else
  {
   return Boolean.FALSE;
  } // end of else
 } // end of evaluateSliceNonConditional(...)
 
 public byte getValueType()
 {
  return AttributeType.BOOLEAN;
 } // end of getValueType()

 
 public String toString()
 {
  String aType;
  switch(m_Op)
  {
   case EQUALS:
    aType = "Equals";
    break;
   case GREATER_THAN_EQUALS:
    aType = "GreaterThanOrEquals";
    break;
   case GREATER_THAN:
    aType = "GreaterThan";
    break;
   case LESS_THAN:
    aType = "LessThan";
    break;
   case LESS_THAN_EQUALS:
    aType = "LessThanOrEquals";
    break;
   case NOT_EQUALS:
    aType = "NotEquals";
    break;
   default:
    aType = "Unknown";
    break;
  } // end of switch(m_Op)
  return "PremiseNumeric" + aType + " { left = " + m_Left +
                                   " ; right = " + m_Right + " }";
 } // end of toString()

 private Object readResolve()
  throws ObjectStreamException
 {
  // Builds a fresh instance through the constructor, so a deserialized operator code outside 1 to
  // 6 throws IllegalArgumentException here instead of reaching evaluation.
  return new PremiseCompare(m_Op, m_Left, m_Right);
 } // end of readResolve()
 
} // end of class PremiseCompare
