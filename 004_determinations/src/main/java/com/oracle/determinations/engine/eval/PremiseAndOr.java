package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.temporal.TemporalEvaluation;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.Arrays;

/**
 * Boolean AND or OR over boolean children. Children are evaluated in order, and evaluation stops
 * at the first one giving the deciding value. Otherwise the values are combined slice by slice.
 */
public final class PremiseAndOr
 extends SimpleExpression
{
 public static final int AND = 1;
 public static final int OR = 2;
 
 private final int m_Op;
 public PremiseAndOr(int op, Expression[] children)
 {
  super(children);
  m_Op = op;
  for(int index = 0; index < children.length; index++)
  {
   // bit 1 marks a boolean value type
   if((children[index].getValueType() & AttributeType.BOOLEAN) == 0)
   {
    throw new IllegalArgumentException("Child premise of and/or operator must be boolean");
   } // end of if ((children[index].getValueType() & AttributeType.BOOLEAN) == 0)
  } // end of for(int index = 0; index < children.length; index++)
 } // end of PremiseAndOr(...)

 
 public Object evaluate(EvaluationContext evalContext, EntityInstance scope)
 {
  // The deciding value settles the result alone: FALSE for AND, TRUE for OR. Any other op is
  // rejected here because the constructor does not check it.
  Boolean shortCircuitValue = null;
  if(m_Op == AND)
  {
   shortCircuitValue = Boolean.FALSE;
  } // end of if(m_Op == AND)
  else if(m_Op == OR)
  {
   shortCircuitValue = Boolean.TRUE;
  } // end of else if(m_Op == OR)
  else
  {
   throw new IllegalStateException("Unrecognised boolean logic expression type");
  } // end of else
  int index;
  Object tempResult;
  Object[] values = new Object[m_SubExpressions.length];
  for(index = 0; index < m_SubExpressions.length; index++)
  {
   tempResult = m_SubExpressions[index].evaluate(evalContext, scope);
   values[index] = tempResult;
   // Only a plain Boolean equal to the deciding value stops early, and later children are then
   // never evaluated. Null, Uncertain and temporal values fall through to the slice combination.
   if(shortCircuitValue.equals(tempResult))
   {
    return shortCircuitValue;
   } // end of if(shortCircuitValue.equals(tempResult))
  } // end of for(index = 0; index < m_SubExpressions.length; index++)
  return TemporalEvaluation.evaluateWithSlices(scope, values, getTemporalSliceMask(), this);
 } // end of evaluate(...)
 
 
 public Object evaluateSlice(EntityInstance scope, YearMonthDay startDate,
                             YearMonthDay endDate, Object[] params, Relevance[] relevance)
 {
  return evaluateSlice(m_Op, startDate, endDate, params, relevance);
 } // end of evaluateSlice(...)
 
 /**
  * Three-valued combination. A deciding value wins; otherwise unknown (null) outranks Uncertain,
  * which outranks the continue value. For example, AND(TRUE, Uncertain, null) is null and
  * AND(TRUE, null, FALSE) is FALSE. Empty params give the continue value, so and() is TRUE and
  * or() is FALSE.
  */
 public static Object evaluateSlice(int op, YearMonthDay startDate,
                                    YearMonthDay endDate, Object[] params, Relevance[] relevance)
 {
  Boolean shortCircuitValue = null;
  Boolean continueValue = null;
  if(op == AND)
  {
   shortCircuitValue = Boolean.FALSE;
   continueValue = Boolean.TRUE;
  } // end of if(op == AND)
  else if(op == OR)
  {
   shortCircuitValue = Boolean.TRUE;
   continueValue = Boolean.FALSE;
  } // end of else if(op == OR)
  else
  {
   throw new IllegalStateException("Unrecognised boolean logic expression type");
  } // end of else
  Object o;
  int idx;
  int count = params.length;
  Object result = continueValue;
  for(idx = 0; idx < count; idx++)
  {
   o = params[idx];
   if(shortCircuitValue.equals(o))
   {
    result = shortCircuitValue;
    break; // for(idx = 0; idx < count; idx++)
   } // end of if(shortCircuitValue.equals(o))
   if(o == null)
   {
    result = null;
   } // end of if(o == null)
   else if(o == Uncertain.INSTANCE)
   {
    // Once the result is unknown it stays unknown; a later Uncertain must not overwrite it.
    if(result != null)
    {
     result = Uncertain.INSTANCE;
    } // end of if(result != null)
   } // end of else if(o == Uncertain.INSTANCE)
  } // end of for(idx = 0; idx < count; idx++)
  // Work out relevance metadata
  if(relevance != null)
  {
   // No child decided the result on its own, so every child contributed and all are marked
   // relevant.
   if(continueValue.equals(result) || (result == null))
   {
    for(idx = 0; idx < count; idx++)
    {
     relevance[idx].setRelevance(startDate, endDate);
    } // end of for(idx = 0; idx < count; idx++)
   } // end of if(continueValue.equals(result) || (result == null))
   else if(result == Uncertain.INSTANCE)
   {
    // No null child can be present here, so the uncertain and continue-valued children are the
    // ones that shaped the result.
    for(idx = 0; idx < count; idx++)
    {
     if((params[idx] == Uncertain.INSTANCE) || continueValue.equals(params[idx]))
     {
      relevance[idx].setRelevance(startDate, endDate);
     } // end of if((params[idx] == Uncertain.INSTANCE) || continueValue.equals(params[idx]))
    } // end of for(idx = 0; idx < count; idx++)
   } // end of else if(result == Uncertain.INSTANCE)
   else if(shortCircuitValue.equals(result))
   {
    // Only children holding the deciding value are marked, including those after the one that
    // ended the loop.
    for(idx = 0; idx < count; idx++)
    {
     if(shortCircuitValue.equals(params[idx]))
     {
      relevance[idx].setRelevance(startDate, endDate);
     } // end of if(shortCircuitValue.equals(params[idx]))
    } // end of for(idx = 0; idx < count; idx++)
   } // end of else if(shortCircuitValue.equals(result))
  } // end of if(relevance != null)
  return result;
 } // end of evaluateSlice(...)
 
 
 /**
  * Plain combination with no dates and no relevance tracking.
  */
 public static Object and(Object... params)
 {
  return evaluateSlice(AND, null, null, params, null);
 } // end of and(...)
 
 public static Object or(Object... params)
 {
  return evaluateSlice(OR, null, null, params, null);
 } // end of or(...)

 
 public byte getValueType()
 {
  return AttributeType.BOOLEAN;
 } // end of getValueType()

 
 public String toString()
 {
  String str;
  if(m_Op == AND)
  {
   str = "PremiseAnd";
  } // end of if(m_Op == AND)
  else
  {
   str = "PremiseOr";
  } // end of else
  return str + "{ children = " + Arrays.asList(m_SubExpressions).toString() + " }";
 } // end of toString()
 
} // end of class PremiseAndOr
