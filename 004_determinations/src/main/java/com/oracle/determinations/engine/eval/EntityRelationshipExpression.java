/*
 * Wraps one relationship as an entity expression. Evaluation returns the related instances of the
 * given instance, and backward chaining hands the instance, the rule tags and two flags to the
 * relationship itself. The silent and invisible flags are not stored. They are worked out on every
 * chain call by evaluating the two DecisionReportCondition objects against the instance and
 * relationship, so they can differ per instance. Visitors are told about the relationship on enter
 * and leave, and the target entity comes straight from the relationship.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.DecisionReportCondition;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.EntityInstanceCollection;
import com.oracle.determinations.engine.Internals;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.RuleTagCollection;

import java.io.Serializable;

public class EntityRelationshipExpression implements EntityExpression, Serializable {

	private final Relationship m_Relationship;
	private final DecisionReportCondition m_SilentExpression;
	private final DecisionReportCondition m_InvisibleExpression;
	/**
	 * Set after construction through setRuleTags and null until then. It is passed as is to both
	 * chaining calls, so tags set later apply to later calls.
	 */
	private RuleTagCollection m_RuleTags;

	public EntityRelationshipExpression(Relationship relationship) {
		if (relationship == null) {
			throw new NullPointerException("Local relationship reference cannot be null");
		}
		m_Relationship = relationship;
		m_SilentExpression = DecisionReportCondition.NEVER;
		m_InvisibleExpression = DecisionReportCondition.NEVER;
	}

	public EntityRelationshipExpression(
		Relationship relationship, DecisionReportCondition silent, DecisionReportCondition invisible)
	{
		if (relationship == null) {
			throw new NullPointerException("Local relationship reference cannot be null");
		}
		m_Relationship = relationship;
		// A null condition falls back to NEVER, so neither condition field is null for objects
		// built by the public constructors.
		m_SilentExpression  =  (silent != null)?  silent   : DecisionReportCondition.NEVER;
		m_InvisibleExpression = (invisible != null)? invisible : DecisionReportCondition.NEVER;
	}

	private EntityRelationshipExpression() {
		m_Relationship = null;
		m_SilentExpression = null;
		m_InvisibleExpression = null;
	}

	/**
	 * Shared instance made by the private constructor, so all three final fields are null and it
	 * carries no relationship.
	 */
	public static final EntityExpression DUMMY = new EntityRelationshipExpression();

	@Override
	public EntityInstanceCollection evaluate(EvaluationContext evalContext, EntityInstance instance) {
		return Internals.getRelationshipValue(instance, m_Relationship);
	}

	@Override
	public void backwardChain(EvaluationContext evalContext,
		EntityInstance instance, BackwardChainReporter reporter, Relevance expressionRelevance
	) {
		boolean silent = m_SilentExpression.evaluate(instance, m_Relationship);
		boolean invisible = m_InvisibleExpression.evaluate(instance, m_Relationship);
		m_Relationship.backwardChainInternal(instance, reporter, silent, invisible, expressionRelevance, m_RuleTags);
	}

	@Override
	public void backwardChainTargets(EvaluationContext evalContext,
		EntityInstance instance, BackwardChainReporter reporter, Relevance expressionRelevance,
		EntityInstance[] items, Relevance[] itemRelevance
	) {
		// Uses the same flag evaluation as backwardChain, but hands the item arrays to
		// backwardChainItems instead of chaining the whole relationship.
		boolean silent = m_SilentExpression.evaluate(instance, m_Relationship);
		boolean invisible = m_InvisibleExpression.evaluate(instance, m_Relationship);
		m_Relationship.backwardChainItems(instance, reporter, silent, invisible,
				expressionRelevance, items, itemRelevance, m_RuleTags);
	}



	@Override
	public void enterRelationship(ExpressionVisitor visitor, Object arg) {
		visitor.enterRelationship(m_Relationship, true, arg);
	}

	@Override
	public void leaveRelationship(ExpressionVisitor visitor, Object arg) {
		visitor.leaveRelationship(m_Relationship, arg);
	}

	@Override
	public Entity getTargetEntity() {
		return m_Relationship.getTargetEntity();
	}

	public void setRuleTags(RuleTagCollection ruleTags) {
		m_RuleTags = ruleTags;
	}
	
	@Override
	public String toString() {
		return "Relationship {" + m_Relationship.toString() + '}';
	}

}
