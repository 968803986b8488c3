/*
 * Wraps a base entity expression and keeps only one of its true targets, either the first or the
 * last in the iteration order of the base collection. Unknown (null) and uncertain base results
 * pass through unchanged. Backward chaining, relationship visiting and the target entity all
 * delegate directly to the base expression, so the first/last choice affects only evaluate.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.EntityInstanceCollection;
import com.oracle.determinations.engine.EntityInstanceList;
import com.oracle.determinations.engine.Uncertain;

import java.io.Serializable;

/*
 * Representation of a first/last instance expression: selects the first or
 * last true target of the base expression.
 */
public class EntityFirstLastExpression implements EntityExpression, Serializable {

	 private final EntityExpression m_BaseExpression;
	 /**
	  * True picks the first true target, and false picks the last.
	  */
	 private final boolean m_IsFirst;

	 public EntityFirstLastExpression(EntityExpression baseExpression, boolean isFirst) {
		 m_BaseExpression = baseExpression;
		 m_IsFirst = isFirst;
   }

   @Override
   public EntityInstanceCollection evaluate(EvaluationContext evalContext,
                                            EntityInstance instance) {
     EntityInstanceCollection relValue = m_BaseExpression.evaluate(evalContext, instance);
     // A null collection, or a null from isComplete, means the base is unknown, and unknown
     // propagates as null.
     if (relValue == null || relValue.isComplete() == null)
       return null;
     // An incomplete base collection makes the selection uncertain.
     if (relValue.isComplete() == Uncertain.INSTANCE)
         return EntityInstanceList.UNCERTAIN_VALUE;

     EntityInstance returnTarget = null;
     // For first, the loop stops after the first target; for last, it walks every target and keeps
     // the final one, so targets A, B, C give A or C respectively.
     for (EntityInstance target : relValue.trueTargets()) {
       returnTarget = target;
       if (m_IsFirst)
         break;
     }
     // No true targets gives uncertain, not an empty list.
     if (returnTarget == null)
         return EntityInstanceList.UNCERTAIN_VALUE;
     // The result is a single-element list that holds the chosen target.
     return new EntityInstanceList(returnTarget);
   }

   @Override
   public void backwardChain(EvaluationContext evalContext,
                             EntityInstance instance, BackwardChainReporter reporter,
                             Relevance expressionRelevance) {
     // Chaining ignores the first/last choice, so dependencies are reported for the whole base
     // expression.
     m_BaseExpression.backwardChain(evalContext, instance, reporter, expressionRelevance);
   }

   @Override
   public void backwardChainTargets(EvaluationContext evalContext,
                                    EntityInstance instance, BackwardChainReporter reporter,
                                    Relevance expressionRelevance, EntityInstance[] items,
                                    Relevance[] itemRelevance) {
     m_BaseExpression.backwardChainTargets(evalContext, instance, reporter,
                                        expressionRelevance, items, itemRelevance);
   }

   @Override
   public void enterRelationship(ExpressionVisitor visitor,
                                 Object context) {
     m_BaseExpression.enterRelationship(visitor, context);
   }

   @Override
   public void leaveRelationship(ExpressionVisitor visitor,
                                 Object context) {
     m_BaseExpression.leaveRelationship(visitor, context);
   }

   @Override
   public Entity getTargetEntity() {
     return m_BaseExpression.getTargetEntity();
   }

   @Override
	 public String toString() {
		  String exprType = m_IsFirst ? "FirstInstance" : "LastInstance";
		  return exprType + " { " + m_BaseExpression + " }";
	 }
}
