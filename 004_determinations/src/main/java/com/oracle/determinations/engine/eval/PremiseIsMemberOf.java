/*
 * Decides whether every instance produced by the member entity expression is also a target of the
 * container entity expression. Both expressions must yield the same target entity. Evaluation
 * first checks whether the member set is complete. An unknown member set gives null and an
 * uncertain one gives Uncertain, and in both cases the container is never evaluated. Otherwise
 * each true member is folded into a running result with the container's isTarget answer. Backward
 * chaining follows the same order: it chains the member expression first, then either the whole
 * container or only the container targets matching the true members.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.EntityInstanceCollection;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.collections.CollectionUtil;

import java.io.Serializable;

public final class PremiseIsMemberOf implements Expression, Serializable
{
	private final EntityExpression m_MemberExpression;
	private final EntityExpression m_ContainerExpression;
	
	private static final long serialVersionUID = -457654312700540586L;


	public PremiseIsMemberOf(EntityExpression memberExpression, EntityExpression containerExpression)
	{
		if (memberExpression == null || containerExpression == null)
			throw new NullPointerException("Member and relationship cannot be null");

		// The two expressions must yield the same entity, compared by reference, so that member
		// instances can be looked up among the container's targets.
		if (memberExpression.getTargetEntity() != containerExpression.getTargetEntity())
			throw new IllegalArgumentException("Incompatible member type for IsMemberOf()");
		
		m_MemberExpression = memberExpression;
		m_ContainerExpression = containerExpression;
	}

	public Object evaluate(EvaluationContext evalContext, EntityInstance instance)
	{
		EntityInstanceCollection memberValue = m_MemberExpression.evaluate(evalContext, instance);
		if (memberValue == null || memberValue.isComplete() == null)
			return null;
		
		if (memberValue.isComplete() == Uncertain.INSTANCE)
			return Uncertain.INSTANCE;
		
		
		EntityInstanceCollection containerValue = m_ContainerExpression.evaluate(evalContext, instance);
		
		// Starting at TRUE means an empty member set gives TRUE. With members m1 and m2 the result
		// is and(and(TRUE, isTarget(m1)), isTarget(m2)).
		Object result = Boolean.TRUE;
		for (EntityInstance targetInst : memberValue.trueTargets())
		{
			// When the container itself evaluates to null, null is passed as each member's
			// membership value instead of an answer from the container.
			Object isTarget = containerValue != null ? containerValue.isTarget(targetInst) : null;
			result = PremiseAndOr.and(result, isTarget);
		}

		return result;
	}

	public byte getValueType()
	{
		return AttributeType.BOOLEAN;
	}
	
	public void acceptChildren(ExpressionVisitor visitor, Object arg)
	{
		m_MemberExpression.enterRelationship(visitor, arg);
		m_MemberExpression.leaveRelationship(visitor, arg);
		m_ContainerExpression.enterRelationship(visitor, arg);
		m_ContainerExpression.leaveRelationship(visitor, arg);
	}
	
	public void backwardChain(EvaluationContext evalContext, EntityInstance instance, BackwardChainReporter reporter, Relevance expressionRelevance)
	{
		// Find the member instances
		m_MemberExpression.backwardChain(evalContext, instance, reporter, expressionRelevance);
		
		// The member value is read only after the member expression has been chained, and its
		// completeness decides which part of the container is chained next.
		EntityInstanceCollection memberValue = m_MemberExpression.evaluate(evalContext, instance);
		if (memberValue == null || memberValue.isComplete() == null)
		{
			// Members are unknown: backward chain the whole relationship.
			m_ContainerExpression.backwardChain(evalContext, instance, reporter, expressionRelevance);
			return;
		}
		
		if (memberValue == null || memberValue.isComplete() == Uncertain.INSTANCE)
			return;

		EntityInstance[] instances = CollectionUtil.toList(memberValue.trueTargets()).toArray(new EntityInstance[0]);
		// Builds parallel arrays, giving every true member target the same relevance range as the
		// whole expression.
		Relevance[] instRelevance = CollectionUtil.fill(new Relevance[instances.length], expressionRelevance);
		
		// Only care about the relationship instances which are true.
		m_ContainerExpression.backwardChainTargets(evalContext, instance, reporter, expressionRelevance, instances, instRelevance);
	}
	
	public String toString()
	{
		return "PremiseIsMemberOf { member = " + m_MemberExpression + " ; relationship = " + m_ContainerExpression + " }";
	}
}
