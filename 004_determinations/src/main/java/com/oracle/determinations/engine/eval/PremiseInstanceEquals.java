/*
 * Tests whether two relationship expressions over the same target entity resolve to the same
 * instances, with an option to negate the answer. Evaluation first checks each collection's
 * completeness. A missing collection or null completeness gives null, meaning unknown. Uncertain
 * completeness on either side gives Uncertain. Only when both sides are settled are their true
 * targets compared. Backward chaining and visitor traversal pass straight through to the two
 * entity expressions, left before right.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.EntityInstanceCollection;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.collections.CollectionUtil;

import java.util.List;

public final class PremiseInstanceEquals
 implements Expression
{
 private final EntityExpression m_Left;
 private final EntityExpression m_Right;
 private final boolean m_NotEquals;
 public PremiseInstanceEquals(EntityExpression left, EntityExpression right,
                              boolean notEquals)
 {
  super();
  m_Left = left;
  m_Right = right;
  // Target entities are compared by reference, so both sides must point at the same entity
  // definition object or construction fails.
  if(left.getTargetEntity() != right.getTargetEntity())
  {
   throw new IllegalArgumentException("Incompatible entity type for relationship comparison");
  } // end of if(left.getTargetEntity() != right.getTargetEntity())
  m_NotEquals = notEquals;
 } // end of PremiseInstanceEquals(...)

 public Object evaluate(EvaluationContext evalContext, EntityInstance scope)
 {
  EntityInstanceCollection leftValue = m_Left.evaluate(evalContext, scope);
  EntityInstanceCollection rightValue = m_Right.evaluate(evalContext, scope);
  // The null checks run before the Uncertain checks, so an unknown on either side wins over
  // uncertainty on the other.
  if((leftValue == null) || (leftValue.isComplete() == null) || 
     (rightValue == null) || (rightValue.isComplete() == null))
  {
   return null;
  } // end of if((leftValue == null) || ... || (rightValue.isComplete() == null))
  if(leftValue.isComplete() == Uncertain.INSTANCE)
  {
   return Uncertain.INSTANCE;
  } // end of if(leftValue.isComplete() == Uncertain.INSTANCE)
  if(rightValue.isComplete() == Uncertain.INSTANCE)
  {
   return Uncertain.INSTANCE;
  } // end of if(rightValue.isComplete() == Uncertain.INSTANCE)
  // The comparison is by position and by identity. Lists [a, b] and [a, b] are equal, but [a, b]
  // and [b, a] are not. Lists of different sizes are unequal without entering the loop.
  List<EntityInstance> leftInstances = CollectionUtil.toList(leftValue.trueTargets());
  List<EntityInstance> rightInstances = CollectionUtil.toList(rightValue.trueTargets());
  boolean equal = false;
  if(leftInstances.size() == rightInstances.size())
  {
   equal = true;
   for(int i = 0; i < leftInstances.size(); i++)
   {
    if(!(leftInstances.get(i) == rightInstances.get(i)))
    {
     equal = false;
     break; // for(int i = 0; i < leftInstances.size(); i++)
    } // end of if(!(leftInstances.get(i) == rightInstances.get(i)))
   } // end of for(int i = 0; i < leftInstances.size(); i++)
  } // end of if(leftInstances.size() == rightInstances.size())
  // The boolean is autoboxed to a Boolean. With m_NotEquals set, equal = true becomes FALSE and
  // equal = false becomes TRUE.
  return m_NotEquals ? !equal : equal;
 } // end of evaluate(...)

 public void backwardChain(EvaluationContext evalContext, EntityInstance scope, BackwardChainReporter reporter,
                           Relevance expressionRelevance)
 {
  // Both sides are chained with the same relevance object, so each relationship's inputs are
  // reported against this premise.
  m_Left.backwardChain(evalContext, scope, reporter, expressionRelevance);
  m_Right.backwardChain(evalContext, scope, reporter, expressionRelevance);
 } // end of backwardChain(...)
 
 public void acceptChildren(ExpressionVisitor visitor, Object state)
 {
  // Each side is entered and then left straight away, so no child expressions are visited between
  // the two calls.
  m_Left.enterRelationship(visitor, state);
  m_Left.leaveRelationship(visitor, state);
  m_Right.enterRelationship(visitor, state);
  m_Right.leaveRelationship(visitor, state);
 } // end of acceptChildren(...)
 
 public byte getValueType()
 {
  return AttributeType.BOOLEAN;
 } // end of getValueType()
 
 public String toString() 
 {
  return "PremiseInstanceEquals { scope1 = '" + m_Left + "', scope2 = '" + m_Right + "', not-equals = " +
         m_NotEquals + " }";
 } // end of toString()

 
} // end of class PremiseInstanceEquals
