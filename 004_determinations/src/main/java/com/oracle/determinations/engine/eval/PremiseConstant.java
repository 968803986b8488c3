package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.TemporalValue;

import java.io.ObjectStreamException;

/**
 * Boolean constant expression. TRUE_VALUE and FALSE_VALUE are shared instances.
 */
public final class PremiseConstant
 implements Expression
{
 public static final PremiseConstant TRUE_VALUE = new PremiseConstant(true);
 public static final PremiseConstant FALSE_VALUE = new PremiseConstant(false);
 
 private final Object m_Value;
 
 /**
  * Private, so plain boolean constants come only from the two shared instances.
  */
 private PremiseConstant(boolean bValue)
 {
  if(bValue)
  {
   m_Value = Boolean.TRUE;
  } // end of if(bValue)
  else
  {
   m_Value = Boolean.FALSE;
  } // end of else
 } // end of PremiseConstant(...)

 /**
  * Wraps a TemporalValue, while getValueType still reports boolean.
  */
 public PremiseConstant(TemporalValue value)
 {
  m_Value = value;
 } // end of PremiseConstant(...)
 
 public Object evaluate(EvaluationContext evalContext, EntityInstance scope)
 {
  return m_Value;
 } // end of evaluate(...)
 

 public void backwardChain(EvaluationContext evalContext, EntityInstance scope, BackwardChainReporter reporter,
                           Relevance expressionRelevance)
 {
  // No backward chains yielded
 } // end of backwardChain(...)
 
 public void acceptChildren(ExpressionVisitor visitor, Object state)
 {
  // A constant has no children to visit
 } // end of acceptChildren(...)

 
 public Object getValue()
 {
  return m_Value;
 } // end of getValue()

 
 public byte getValueType()
 {
  return AttributeType.BOOLEAN;
 } // end of getValueType()

 
 public String toString()
 {
  return "PremiseBooleanConstant {" + m_Value + '}';
 } // end of toString()

 /**
  * Maps a deserialized constant back to TRUE_VALUE or FALSE_VALUE so only one instance of each
  * exists. A constant wrapping a TemporalValue resolves to itself.
  */
 private Object readResolve()
  throws ObjectStreamException
 {
  if(!(m_Value instanceof Boolean))
  {
   return this;
  } // end of if(!(m_Value instanceof Boolean))
  if(((Boolean)m_Value).booleanValue())
  {
   return TRUE_VALUE;
  } // end of if(((Boolean)m_Value).booleanValue())
  else
  {
   return FALSE_VALUE;
  } // end of else
 } // end of readResolve()
 
} // end of class PremiseConstant
