/*
 * Concludes a relationship and its symmetric reverse together by testing a boolean condition on
 * every pair of source and target instances, with the source bound to sourceScopeId and the target
 * to targetScopeId. The session-level think fills one byte row per source, indexed by target
 * identifier, and one per target, indexed by source identifier. It tracks how complete each row
 * is, writes only rows whose value changed, and then processes dirty relationships for both
 * directions. Backward chaining picks the direction from whether the requested relationship is
 * primary. It chains containment of the far entity, then backward-chains the condition for each
 * candidate pair using the same scope bindings.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainFlags;
import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionVisitor;
import com.oracle.determinations.engine.eval.Relevance;

import java.util.Arrays;
import java.util.List;

/** This is used to conclude the values of relationships; it can depend on containing
 *   single-source entities.  
 */
public final class RelationshipRule extends AbstractRule {

	/** The primary direction relationship (as declared by user) which is nominated for
	 *      propagation. */
	private final Relationship m_Relationship;
	/**
	 * Symmetric of m_Relationship; think fills it from the same pair evaluations, so both
	 * directions are concluded in one pass.
	 */
	private final Relationship m_ReverseRelationship;

	/**
	 * Scope ids that the condition uses to reach the pair: think binds the source instance under
	 * sourceScopeId in an outer context and the target under targetScopeId in a nested one.
	 */
	private String sourceScopeId;
	private String targetScopeId;
	
	/**
	 * When null, think treats every pair as TRUE, and both backward-chaining helpers return
	 * without reporting anything.
	 */
	private Expression m_Condition;   // <boolean>
	
	
	/**
	 * The rule is owned by the rulebase's global entity rather than by either end of the
	 * relationship; the reverse is taken once here from the given relationship.
	 */
	public RelationshipRule(Relationship relationship)
	{
		super(relationship.getSourceEntity().getRulebase().getGlobalEntity());
		m_Relationship = relationship;
		m_ReverseRelationship = relationship.getSymmetricRelationship();
	}

	public Relationship getRelationship() { return m_Relationship; }

	public List<Object> getProvedObjects() {
		// Lists both directions because think sets values on sources and on targets.
		return Arrays.asList((Object)m_Relationship, m_ReverseRelationship);
	}
	
	
	public String getSourceScopeId() { return sourceScopeId; }
	public String getTargetScopeId() { return targetScopeId; }

	public void setSourceScopeId(String scopeId) {
		// An empty id is rejected; a null id throws NullPointerException from length().
		if (scopeId.length() == 0) throw new IllegalArgumentException("Source scope id must be non-empty");
		sourceScopeId = scopeId;
	}
	public void setTargetScopeId(String scopeId) {
		if (scopeId.length() == 0) throw new IllegalArgumentException("Target scope id must be non-empty");
		targetScopeId = scopeId;
	}
	

	/**
	 * Returns only the primary direction, although getProvedObjects lists both.
	 */
	protected Relationship getConcludingRelationship() {
		return m_Relationship;
	}

	@Override
	public void backwardChain(EntityInstance instance, BackwardChainReporter reporter, Relevance ruleRelevance)
	{
		throw new IllegalArgumentException("");
	}
	

	/**
	 * A request for the reverse direction chains containment of the primary source entity (the
	 * reverse's target) and walks pairs with reverse=true; otherwise it chains containment of the
	 * primary target entity.
	 */
	@Override
	public void backwardChainRelationship(EntityInstance instance, Relationship relationship, BackwardChainReporter reporter, Relevance ruleRelevance)
  {		
		// First handle container relationship
		Session session = instance.getSession();
		if (!relationship.isPrimaryDirection())
		{
			m_Relationship.getSourceEntity().backwardChainContainment(session, reporter, ruleRelevance);
	    backwardChainInternal(instance, reporter, ruleRelevance, true);
		}
		else
		{
			m_Relationship.getTargetEntity().backwardChainContainment(session, reporter, ruleRelevance);
	    backwardChainInternal(instance, reporter, ruleRelevance, false);
		}
  }

	/**
	 * Single-pair form: chains the condition for one given target, choosing the direction the same
	 * way as backwardChainRelationship.
	 */
	public void backwardChainRelationshipItem(EntityInstance instance, EntityInstance target, Relationship relationship, BackwardChainReporter reporter, Relevance ruleRelevance)
	{	
		if (!relationship.isPrimaryDirection())
    {
	    backwardChainInternalItem(instance, target, reporter, ruleRelevance, true);
    }
		else
    {
	    backwardChainInternalItem(instance, target, reporter, ruleRelevance, false);
    }
	}
	
	private void backwardChainInternal(EntityInstance instance, BackwardChainReporter reporter, Relevance ruleRelevance, boolean reverse)
	{
		// This looks strange... Because we've modified a relationship then we reverse it before working out whether we're single-source
		Relationship rel = reverse ? m_ReverseRelationship : m_Relationship;
		// The instance must be the source of the direction being asked about, e.g. a
		// primary-target instance when reverse is true.
		if (instance.getEntity() != rel.getSourceEntity()) throw new IllegalArgumentException("Entity instance does not match expected entity");

		if (m_Condition == null)
			return;

		List<EntityInstance> entityInstances = null;
		// With ALL or ALL_WITH_RELEVANCE flags, or while the value is unknown, every instance of
		// the target entity is a candidate. Otherwise only the current targets are used, or the
		// known non-targets when there are no targets, so a known-empty value still chains the
		// pairs that ruled targets out.
		if (reporter.getFlags() == BackwardChainFlags.ALL || reporter.getFlags() == BackwardChainFlags.ALL_WITH_RELEVANCE || !rel.isKnown(instance))
			entityInstances = instance.getSession().getEntityInstances(rel.getTargetEntity());
		else
		{
			if (rel.isKnown(instance))
			{
				entityInstances = rel.getAllTargets(instance);
				if (entityInstances.size() == 0)
					entityInstances = rel.getKnownNotTargets(instance);
			}
		}
    // optimise the hypothetical entity instance for a collected entity
    // also has the effect of suppressing spurious MostLikely values for single target
    // relationship (secondary choices will not be seen)
    if(entityInstances != null)
    {
      for (EntityInstance otherInstance : entityInstances)
        backwardChainInternalItem(instance, otherInstance, reporter, ruleRelevance, reverse);

      Session session = instance.getSession();
      // While the value is unknown and the target entity is not collected, one more pair is
      // chained against the session's hypothetical instance, which stands for targets not yet
      // present.
      if (!rel.isKnown(instance) && !session.isEntityCollected(rel.getTargetEntity()))
      {
        EntityInstance otherInstance = session.getHypotheticalEntityInstance(rel.getTargetEntity());
        backwardChainInternalItem(instance, otherInstance, reporter, ruleRelevance, reverse);
      }
    }
	}
	
	
	private void backwardChainInternalItem(EntityInstance instance, EntityInstance instance2, BackwardChainReporter reporter, Relevance ruleRelevance, boolean reverse)
	{		
		// This looks strange... Because we've modified a relationship then we reverse it before working out whether we're single-source
		Relationship rel = reverse ? m_ReverseRelationship : m_Relationship;
		if (instance.getEntity() != rel.getSourceEntity()) throw new IllegalArgumentException("Entity instance does not match expected entity");

		if (m_Condition == null)
			return;

		// In reverse the instance is a primary target, so instance2 is bound as source and
		// instance as target, and the condition is chained on the primary target, matching think.
		if (reverse)
		{
			EvaluationContext ctx = new EvaluationContext(null, sourceScopeId, instance2);
			ctx = new EvaluationContext(ctx, targetScopeId, instance);
			m_Condition.backwardChain(ctx, instance, reporter, ruleRelevance);
		}
		else
		{
			EvaluationContext ctx = new EvaluationContext(null, sourceScopeId, instance);
			ctx = new EvaluationContext(ctx, targetScopeId, instance2);
			m_Condition.backwardChain(ctx, instance2, reporter, ruleRelevance);
		}
	}
	

	
	@Override
	public void visitExpressions(ExpressionVisitor visitor, Object arg)
	{
		if (m_Condition != null)
			visitor.visitExpression(m_Condition, arg);
		// Containment paths of both ends are visited after the condition.
		ExpressionUtils.visitContainment(visitor, m_Relationship.getSourceEntity(), arg);
		ExpressionUtils.visitContainment(visitor, m_Relationship.getTargetEntity(), arg);
	}

	

	
	/** May be null, in which case every source instance is related to every target instance */
	public Expression getCondition() { return m_Condition; }
	/**
	 * Only a BOOLEAN-typed condition is accepted; passing null throws NullPointerException from
	 * getValueType().
	 */
	public void setCondition(Expression condition)
	{
		// value type 1 is boolean
		if (condition.getValueType() != AttributeType.BOOLEAN)
			throw new IllegalArgumentException("Relationship rule expression must return a boolean value");
		m_Condition = condition;
	}

	@Override
  public int think(Session session, List<EntityInstance> instances)
	{
		// Pairs are visited in 32-by-32 blocks; each pair is still evaluated exactly once. With 70
		// sources and 40 targets, the source blocks start at 0, 32 and 64 and the target blocks at
		// 0 and 32, so the last block covers sources 64–69 and targets 32–39.
		final int spanSize = 32;

		List<EntityInstance> sourceInstances = session.getEntityInstances(m_Relationship.getSourceEntity());
		List<EntityInstance> targetInstances = session.getEntityInstances(m_Relationship.getTargetEntity());

		// The outer arrays are indexed by list position (sidx, tidx), but each byte row is indexed
		// by instance identifier and is therefore sized to the maximum id plus one.
		Object[] sourceCompleteness = new Object[sourceInstances.size()];
		Object[] targetCompleteness = new Object[targetInstances.size()];
		byte[][] targets = new byte[sourceInstances.size()][];
		byte[][] reverseTargets = new byte[targetInstances.size()][];	
		for (int idx = 0; idx < sourceInstances.size(); idx++)
		{
			// A row starts complete (TRUE) only if the entity at the other end is collected;
			// otherwise null, meaning more targets may exist.
			sourceCompleteness[idx] = session.isEntityCollected(m_Relationship.getTargetEntity()) ? Boolean.TRUE : null;
			targets[idx] = new byte[session.getMaximumEntityInstanceId(m_Relationship.getTargetEntity()) + 1];
		}
		for (int idx = 0; idx < targetInstances.size(); idx++)
		{
			targetCompleteness[idx] = session.isEntityCollected(m_Relationship.getSourceEntity()) ? Boolean.TRUE : null;
			reverseTargets[idx] = new byte[session.getMaximumEntityInstanceId(m_Relationship.getSourceEntity()) + 1];
		}

		int sidx, sbase;
		for (sbase = 0; sbase < sourceInstances.size(); sbase += spanSize)
		{
			int tidx, tbase;
			for (tbase = 0; tbase < targetInstances.size(); tbase += spanSize)
			{
				for (sidx = sbase; sidx < sbase + spanSize && sidx < sourceInstances.size(); sidx++)
				{
					EntityInstance source = sourceInstances.get(sidx);
					EvaluationContext sourceCtx = new EvaluationContext(null, sourceScopeId, source);

					for (tidx = tbase; tidx < tbase + spanSize && tidx < targetInstances.size(); tidx++)
					{
						EntityInstance target = targetInstances.get(tidx);
						EvaluationContext targetCtx = new EvaluationContext(sourceCtx, targetScopeId, target);

						Object result = m_Condition != null ? m_Condition.evaluate(targetCtx, target) : Boolean.TRUE;
						// An unknown result leaves the pair at 0 in both rows and drops both rows'
						// completeness to null, whatever it was before.
						if (result == null)
						{
							// TO DO: what if lack of source/target shouldn't cause this to be UNKNOWN?
							targets[sidx][target.getIdentifier()] = reverseTargets[tidx][source.getIdentifier()] = 0;
							targetCompleteness[tidx] = null;
							sourceCompleteness[sidx] = null;
						}
						else
						{
							// The same enum value goes into both directions. An Uncertain result
							// downgrades completeness only from TRUE to Uncertain; a row already
							// at null stays null.
							targets[sidx][target.getIdentifier()] = reverseTargets[tidx][source.getIdentifier()] = EntityInstanceSet.isTargetToEnum(result);
							if (result == Uncertain.INSTANCE)
							{
								if (targetCompleteness[tidx] == Boolean.TRUE) targetCompleteness[tidx] = Uncertain.INSTANCE;
								if (sourceCompleteness[sidx] == Boolean.TRUE) sourceCompleteness[sidx] = Uncertain.INSTANCE;
							}
						}
					}
				}
			}
		}
		
		for (int idx = 0; idx < sourceInstances.size(); idx++)
		{
			EntityInstance sourceInstance = sourceInstances.get(idx);
			// A new set is built from the source's byte row, and setRelationship is called only
			// when it differs from the current value.
			EntityInstanceSet newRelInstance = new EntityInstanceSet(session, m_Relationship.getTargetEntity(), targets[idx], sourceCompleteness[idx]);
			EntityInstanceCollection currentRelInstance = sourceInstance.getRelationshipValue(m_Relationship);
			if (!newRelInstance.isEquivalent(currentRelInstance))
				sourceInstance.setRelationship(m_Relationship, newRelInstance);
		}
		for (int idx = 0; idx < targetInstances.size(); idx++)
		{
			EntityInstance targetInstance = targetInstances.get(idx);
			// The reverse relationship's target entity is the primary source entity, so each
			// target row lists source instances.
			EntityInstanceSet newRelInstance = new EntityInstanceSet(session, m_ReverseRelationship.getTargetEntity(), reverseTargets[idx], targetCompleteness[idx]);
			EntityInstanceCollection currentRelInstance = targetInstance.getRelationshipValue(m_ReverseRelationship);
			if (!newRelInstance.isEquivalent(currentRelInstance))
				targetInstance.setRelationship(m_ReverseRelationship, newRelInstance);
		}

		// Do some post processing for dirty relationships
		session.processDirtyRelationship(m_Relationship);
		// Both directions are processed only after all rows have been written.
		session.processDirtyRelationship(m_ReverseRelationship);

    // Returns the number of pairs evaluated, e.g. 70 sources × 40 targets = 2800.
    return sourceInstances.size() * targetInstances.size();
	}
	
	
	/**
	 * Intentionally empty, because all work happens in the session-level think above.
	 */
	@Override
	protected void think(EntityInstance instance)
	{
	}

	public String toString()
	{
		return "RelationshipRule { Entity = " + m_Entity + " ; relationship = " + m_Relationship + " ; reverseRelationship = " + m_ReverseRelationship + " ; condition = " + m_Condition + " }";		
	}
}
