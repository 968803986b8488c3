/*
 * Infers child instances of a contained entity, one under each source instance for each target
 * instance of the associated relationship whose condition evaluates to TRUE. The list form of
 * think lets the base class pick the dirty source instances and then refreshes the session. The
 * per-instance think reconciles existing children with the current targets, deleting and creating
 * children, and then processes the affected relationships. backwardChainRelationship explains the
 * containment relationship by back-chaining the condition against each candidate target.
 * visitExpressions reports the condition and the target entity's containment, so dependencies
 * include both.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainFlags;
import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionVisitor;
import com.oracle.determinations.engine.eval.PremiseConstant;
import com.oracle.determinations.engine.eval.Relevance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AssociativeEntityInstanceRule extends AbstractRule
{
   private Entity           m_ProvedEntity;
   private Relationship     m_AssociatedRelationship;
   /**
    * Defaults to TRUE, so without setCondition every target instance gets an inferred child.
    */
   private Expression       m_Condition = PremiseConstant.TRUE_VALUE;
   private String           m_SourceScopeId;
   private String           m_TargetScopeId;

   public AssociativeEntityInstanceRule (Entity provedEntity,
         Relationship associatedRelationship, String sourceScopeId,
         String targetScopeId)
   {
      // The rule belongs to the parent entity, so the base class iterates over the source
      // instances that own the inferred children.
      super(provedEntity.getParentEntity());

      this.m_ProvedEntity            = provedEntity;
      this.m_AssociatedRelationship  = associatedRelationship;
      this.m_SourceScopeId           = sourceScopeId;
      this.m_TargetScopeId           = targetScopeId;
   }

   public void setCondition (Expression condition)
   {
      this.m_Condition = condition;
   }

   public Relationship getAssociatedRelationship()
   {
      return m_AssociatedRelationship;
   }

   @Override
   public List<Object> getProvedObjects()
   {
      ArrayList<Object> provedObjs = new ArrayList<Object>();
      // Three objects are proved: the inferred entity, its containment relationship and the
      // association to the target.
      provedObjs.add(m_ProvedEntity);
      provedObjs.add(m_ProvedEntity.getContainingRelationship());
      provedObjs.add(m_AssociatedRelationship);
      return provedObjs;
   }

   /**
    * Accessor method that retrieves the entity concluded by this rule.
    *
    * @return the m_ProvedEntity
    */
   public Entity getConcludedEntity()
   {
      return m_ProvedEntity;
   }

   @Override
   public int think (Session session, List<EntityInstance> eis)
   {
      // The base class evaluates only dirty source instances and returns how many it evaluated.
      int sourceCount = super.think(session, eis);
      session.updateEntityCollected(m_ProvedEntity);
      session.processDirtyEntitiesAndRelationships();
      // The target count is read after the dirty entities and relationships have been processed.
      int targetCount = session.getEntityInstances(m_AssociatedRelationship.getTargetEntity()).size();
      // Approximates the condition evaluations as sources times targets, e.g. 3 evaluated sources
      // and 4 targets give 12.
      return sourceCount * targetCount;
   }

   @Override
   protected void think (EntityInstance sourceInstance)
   {
      final Session session = sourceInstance.getSession();
      final Relationship containmentRel    = m_ProvedEntity.getContainingRelationship();
      final Relationship containmentRevRel = containmentRel.getSymmetricRelationship();
      List<EntityInstance> missingTargets = new ArrayList<EntityInstance>();
      List<EntityInstance> deleteInstances = new ArrayList<EntityInstance>();
      HashMap<EntityInstance, EntityInstance> instancesForTargets = new HashMap<EntityInstance, EntityInstance>();
      // Indexes existing children by their target; a child whose association has no target is
      // queued for deletion. If two children share a target, the map keeps only the later one, and
      // the earlier one is neither deleted nor matched.
      for (EntityInstance inferredInstance : sourceInstance.getChildren(m_ProvedEntity))
      {
         EntityInstance targetInstance = m_AssociatedRelationship.getTarget(inferredInstance);
         if (targetInstance == null)
         {
            deleteInstances.add(inferredInstance);
         }
         else
         {
            instancesForTargets.put(targetInstance, inferredInstance);
         }
      }
      EvaluationContext sourceCtx = new EvaluationContext(null, m_SourceScopeId, sourceInstance);
      final Entity targetEntity = m_AssociatedRelationship.getTargetEntity();
      // Starts from whether the target entity is collected; any condition result that is neither
      // TRUE nor FALSE clears it.
      boolean isComplete = session.isEntityCollected(targetEntity);
      for (EntityInstance targetInst : session.getEntityInstances(targetEntity))
      {
         EvaluationContext targetCtx = new EvaluationContext(sourceCtx, m_TargetScopeId, targetInst);
         Object result = m_Condition.evaluate(targetCtx, targetInst);
         // Compared by identity, so only the Boolean.TRUE instance counts as true; anything else
         // takes the else branch.
         if (result == Boolean.TRUE)
         {
            if (!instancesForTargets.containsKey(targetInst))
            {
               missingTargets.add(targetInst);
            }
         }
         else
         {
            EntityInstance oldInferredInstance = instancesForTargets.get(targetInst);
            if (oldInferredInstance != null)
            {
               deleteInstances.add(oldInferredInstance);
            }
            // this target instance could be created so isComplete may not be true
            if (result != Boolean.FALSE)
            {
               isComplete = false;
            }
         }
      }
      // Deletions run before creations, and both run only after every target has been evaluated.
      for (EntityInstance deleteInstance : deleteInstances)
      {
         session.deleteEntityInstanceInternal(deleteInstance);
      }
      for (EntityInstance missingTargetInstance : missingTargets)
      {
         // Each new child is created under the source instance and associated with exactly one
         // target.
         EntityInstance inferredInstance = session.createEntityInstanceInternal(m_ProvedEntity, sourceInstance);
         inferredInstance.setRelationship(m_AssociatedRelationship, new EntityInstanceList(missingTargetInstance));
      }
      // Completeness is recorded for this source and this entity only, then all three affected
      // relationships are processed.
      sourceInstance.markContainmentCompleteInternal(isComplete, m_ProvedEntity);
      session.processDirtyRelationship(containmentRel);
      session.processDirtyRelationship(containmentRevRel);
      session.processDirtyRelationship(m_AssociatedRelationship);
   }

   @Override
   public void backwardChain (EntityInstance ebsei, BackwardChainReporter reporter, Relevance relevance)
   {
      // Only relationships are proved, so callers must use backwardChainRelationship.
      throw new RuntimeException("associative entity rule does not prove any attribute");
   }

   @Override
   public void backwardChainRelationship (EntityInstance sourceEI,
                                          Relationship rel, BackwardChainReporter reporter, Relevance relevance)
   {
      final Session session = sourceEI.getSession();
      // The association itself is set when a child is created, so nothing is reported for it.
      if (rel == m_AssociatedRelationship)
      {
         // association between containment and filtered entities
         ;
      }
      else if (rel == m_ProvedEntity.getContainingRelationship())
      {
         // backward chaining from containment
         Entity targetEntity = m_AssociatedRelationship.getTargetEntity();
         // backward chain entity collection
         targetEntity.backwardChainContainment(session, reporter, relevance);
         List<EntityInstance> targets;
         // With unknown containment, every target is a candidate, plus a hypothetical instance
         // when more targets could still be created.
         if (!rel.isKnown(sourceEI))
         {
            targets = new ArrayList<EntityInstance>(session.getEntityInstances(targetEntity));
            if (!session.isEntityCollected(m_AssociatedRelationship.getTargetEntity()))
            {
               targets.add(session.getHypotheticalEntityInstance(targetEntity));
            }
         }
         else
         {
            // With known containment and the all flag, every target is chained. Otherwise only the
            // targets of the existing children are chained, falling back to all targets when there
            // are no children.
            if (BackwardChainFlags.isAll(reporter.getFlags()))
            {
               targets = session.getEntityInstances(targetEntity);
            }
            else
            {
               targets = new ArrayList<EntityInstance>();
               for (EntityInstance inferredInstance : m_ProvedEntity.getContainingRelationship().getAllTargets(sourceEI))
               {
                  targets.add(m_AssociatedRelationship.getTarget(inferredInstance));
               }
               if (targets.isEmpty())
               {
                  targets = session.getEntityInstances(m_AssociatedRelationship.getTargetEntity());
               }
            }
         }
         // Builds the same nested source and target scopes as think, so the condition resolves its
         // scope ids the same way.
         EvaluationContext sourceCtx = new EvaluationContext(null, m_SourceScopeId, sourceEI);
         for (EntityInstance targetEI : targets)
         {
            EvaluationContext targetCtx = new EvaluationContext(sourceCtx, m_TargetScopeId, targetEI);
            m_Condition.backwardChain(targetCtx, targetEI, reporter, relevance);
         }
      }
      else
      {
         throw new IllegalArgumentException("This relationship is not proved by this rule");
      }
   }

   @Override
   public void visitExpressions(ExpressionVisitor visitor, Object cookie)
   {
      // The condition is visited in its own scope, paired with leaveScope as the base class
      // documents.
      visitor.enterScope(cookie);
      if (m_Condition != null)
      {
         visitor.visitExpression(m_Condition, cookie);
      }
      visitor.leaveScope(cookie);
      // A second scope covers the target entity's containment, so the rule depends on how that
      // entity is collected.
      visitor.enterScope(cookie);
      ExpressionUtils.visitContainment(visitor, m_AssociatedRelationship.getTargetEntity(), cookie);
      visitor.leaveScope(cookie);
   }
}
