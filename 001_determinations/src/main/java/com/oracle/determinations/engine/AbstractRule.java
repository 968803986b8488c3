package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.ExpressionVisitor;
import com.oracle.determinations.engine.eval.Relevance;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Super class of rules that are evaluated against the entity instances of a
 * {@link Session}.
 */
public abstract class AbstractRule
{
   /**
    * Entity whose instances this rule is thought over and marked dirty for; fixed at construction.
    */
   protected final Entity m_Entity;
   private int            m_ID;
   private int            m_LinearIndex;

   private RuleTagCollection m_RuleTags;

   protected AbstractRule(Entity entity)
   {
      this.m_Entity = entity;
      // -1 stays until setID is called; think passes whatever ID is set to the dirty checks.
      this.m_ID     = -1;
   }

   /**
    * Returns the objects that this rule proves.
    *
    * @return list of objects proved by this rule
    */
   public abstract List<Object> getProvedObjects();

   /**
    * Returns the objects used by the expressions of this rule, as collected by
    * a {@link RuleDependencyFinder}.
    *
    * @return an unmodifiable set containing the objects this rule depends on, may contain none
    */
   public Set<Object> getDependentObjects()
   {
      // A new finder per call, handed a null cookie, so the set is recomputed each time rather
      // than cached.
      RuleDependencyFinder finder = new RuleDependencyFinder();
      visitExpressions(finder, null);
      // Read-only view over the finder's set; callers cannot add to it.
      return Collections.unmodifiableSet(finder.getUsedObjects());
   }

   /**
    * @return the entity this rule was created for
    */
   protected Entity getEntity()
   {
      return m_Entity;
   }

   /**
    * Assigns the "rule ID" that {@link EntityInstance} uses to track whether
    * this rule is dirty for that instance.
    *
    * @param iID the rule ID
    */
   void setID (int iID)
   {
      m_ID = iID;
   }

   /**
    * @return the rule ID, <code>-1</code> if none was assigned
    */
   int getID ()
   {
      return m_ID;
   }

   /**
    * @return whether this is a heuristic rule; <code>false</code> by default
    */
   public boolean isHeuristicRule()
   {
      return false;
   }

   /**
    * Evaluates this rule for every instance in the list for which the rule is
    * marked dirty, clearing the dirty flag first.
    *
    * @param ebsSession the session the instances belong to
    * @param eis        the instances over which to iterate
    * @return the number of entity instances for which the rule was evaluated
    */
   public int think(Session ebsSession, List<EntityInstance> eis)
   {
      // Size is read once, so instances appended to the list during this loop are not visited in
      // this pass.
      int icount = eis.size();
      int ruleId = getID();
      int thinkCount = 0;
      for (int j = 0; j < icount; j++)
      {
         EntityInstance ei = eis.get(j);
         if (ei.isDirty(ruleId))
         {
            // The flag is cleared before thinking so that, if thinking marks this rule dirty again
            // for the same instance, that new mark survives for a later pass.
            ei.clearDirty(ruleId);
            think(ei);
            ++thinkCount;
         }
      }
      // Counts only the dirty instances; clean ones are skipped without evaluation.
      return thinkCount;
   }

   /**
    * Method that actually computes this rule for a given EntityInstance.
    *
    * @param ebsei instance on which to evaluate
    */
   protected abstract void think (EntityInstance ebsei);

   /**
    * Backward-chains a proof of a value that this rule has declared to prove.
    *
    * @param ebsei the entity instance for which to backward-chain
    * @param bkwdReporter the object that collects the proof steps
    * @param relevance the relevance with which the rule is to be evaluated
    */
   public abstract void backwardChain (EntityInstance ebsei, BackwardChainReporter bkwdReporter, Relevance relevance);

   public void backwardChainRelationship (EntityInstance ebsei, Relationship ebs,
                                     BackwardChainReporter bkwdReporter, Relevance relevance)
   {
      // Default for rules that prove no relationship; rules that prove one override this.
      throw new IllegalStateException("This rule does not prove any relationship");
   }

   /**
    * Iterates over all expressions of this rule so they can be collected by the visitor.
    * {@link ExpressionVisitor#leaveScope(Object)} is called as often as
    * {@link ExpressionVisitor#enterScope(Object)} after all expressions in that
    * scope have been visited.
    *
    * @param visitor the callback class that is handed each expression
    * @param cookie an arbitrary object passed on to every call on the visitor
    */
   public abstract void visitExpressions (ExpressionVisitor visitor, Object cookie);

   /**
    * A helper method that marks this rule dirty for all instances of this rule's entity.
    *
    * @param ebsSession the session whose instances are to be marked dirty
    */
   protected void dirtyAllInstances (Session ebsSession)
   {
       // Covers every instance of this rule's entity in the session, whether or not it was already
       // dirty.
       List<EntityInstance> eis = ebsSession.getEntityInstances( getEntity() );
       for( int i = 0; i < eis.size(); i++ )
       {
           EntityInstance ruleEi = eis.get( i );
           ruleEi.markDirtyImmediate( this );
       }
   }

   public RuleTagCollection getRuleTags()
   {
      // Null until setRuleTags is called.
      return m_RuleTags;
   }

   public void setRuleTags(RuleTagCollection ruleTags)
   {
      this.m_RuleTags = ruleTags;
   }

   /**
    * @see #setLinearIndex(int)
    */
   public int getLinearIndex()
   {
      return m_LinearIndex;
   }

   /**
    * Sets the linear index of this rule.
    *
    * @param linearIndex linear index to assign to this rule
    */
   public void setLinearIndex(int linearIndex)
   {
      // Stored as given; no range check is made.
      this.m_LinearIndex = linearIndex;
   }
}
