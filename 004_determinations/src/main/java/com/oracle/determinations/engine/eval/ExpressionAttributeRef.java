/*
 * References one attribute. Evaluation returns the attribute's value for the instance, and
 * backward chaining either marks the attribute instance or descends into its proving rule. Silent
 * and invisible flags come from two sub-expressions evaluated on each call and count as set only
 * when they yield Boolean.TRUE. Rule tags set after construction are merged with the rule's own
 * tags before entering the attribute.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AbstractRule;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.RuleTagCollection;

public final class ExpressionAttributeRef implements Expression {

	private final Attribute m_Attribute;
	private final Expression m_SilentExpression;
	private final Expression m_InvisibleExpression;
	private RuleTagCollection m_RuleTags;

	public ExpressionAttributeRef(Attribute attribute) {
		m_Attribute = attribute;
		if (attribute == null) {
			throw new NullPointerException("Local attribute reference cannot be null");
		}
		// Without explicit conditions both flags use PremiseConstant.FALSE_VALUE, so the condition
		// fields are never null.
		m_SilentExpression = PremiseConstant.FALSE_VALUE;
		m_InvisibleExpression = PremiseConstant.FALSE_VALUE;
	}

	public ExpressionAttributeRef(Attribute attribute, Expression silent, Expression invisible) {
		m_Attribute = attribute;
		if (attribute == null) {
			throw new NullPointerException("Local attribute reference cannot be null");
		}
		if (silent == null) {
			m_SilentExpression = PremiseConstant.FALSE_VALUE;
		} else {
			m_SilentExpression = silent;
		}
		if (invisible == null) {
			m_InvisibleExpression = PremiseConstant.FALSE_VALUE;
		} else {
			m_InvisibleExpression = invisible;
		}
	}

	@Override
	public Object evaluate(EvaluationContext evalContext, EntityInstance instance) {
		return m_Attribute.evaluate(instance);
	}

	@Override
	public void backwardChain(EvaluationContext evalContext, EntityInstance instance, BackwardChainReporter reporter,
			Relevance expressionRelevance) {
		// Entities are compared by reference, and a mismatched instance fails before any reporter
		// call.
		if (instance.getEntity() != m_Attribute.getEntity()) {
			throw new IllegalArgumentException("Entity instance does not match expected entity");
		}
		AbstractRule rule = m_Attribute.getProvingRule();
		// Only the invisible condition matters on this branch; the silent one is not evaluated.
		if (rule == null || m_Attribute.isUserSet(instance)) {
			// If the rule does not derive the attribute, or the attribute is set locally, we are done.
			boolean invisible = m_InvisibleExpression.evaluate(evalContext, instance) == Boolean.TRUE;
			reporter.markAttributeInstance(instance, m_Attribute, invisible, expressionRelevance, getRuleTags());
			return;
		}
		// Otherwise, just perform the backward chain against the rule.
		boolean silent = m_SilentExpression.evaluate(evalContext, instance) == Boolean.TRUE;
		boolean invisible = m_InvisibleExpression.evaluate(evalContext, instance) == Boolean.TRUE;
		// The rule is chained and the leave call made only when enterAttributeInstance returns
		// true, so each leave is paired with an accepted enter.
		if (reporter.enterAttributeInstance(instance, m_Attribute, silent, invisible, expressionRelevance, 
			RuleTagCollection.merge(getRuleTags(), rule.getRuleTags())
		)) {
			rule.backwardChain(instance, reporter, expressionRelevance);
			reporter.leaveAttributeInstance(instance, m_Attribute, silent, invisible);
		}
	}

	@Override
	public byte getValueType() {
		return m_Attribute.getValueType();
	}

	public Attribute getAttribute() {
		return m_Attribute;
	}

	/**
	 * Since expressions of this type only have one attribute, calling this won't do anything.
	 * @see com.oracle.determinations.engine.eval.Expression#acceptChildren(com.oracle.determinations.engine.eval.ExpressionVisitor, java.lang.Object)
	 */
	@Override
	public void acceptChildren(ExpressionVisitor visitor, Object arg) {}

	public boolean isEquivalent(ExpressionAttributeRef other) {
		// All four fields are compared by reference, so equal but distinct tag collections or
		// condition expressions make two refs non-equivalent.
		return m_Attribute == other.m_Attribute &&
			   m_RuleTags == other.m_RuleTags &&
			   m_InvisibleExpression == other.m_InvisibleExpression &&
			   m_SilentExpression == other.m_SilentExpression;
	}

	@Override
	public String toString() {
		return "Attribute {" + m_Attribute.toString() + '}';
	}

	public RuleTagCollection getRuleTags() {
		return m_RuleTags;
	}

	/**
	 * Starts null. On the marking branch the value goes to markAttributeInstance as is, and on the
	 * rule branch it is merged with the rule's tags.
	 */
	public void setRuleTags(RuleTagCollection ruleTags) {
		m_RuleTags = ruleTags;
	}

}
