/*
 * Concludes a relationship on each source instance by evaluating an entity expression that yields
 * the collection of targets, with the instance bound under m_ScopeId. The constructor requires the
 * expression and the relationship to have the same target entity. The session-level think lets the
 * base class run the per-instance think, then processes the dirty relationship once. Backward
 * chaining goes through the value expression with the same context, and only for this
 * relationship.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.EntityExpression;
import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.ExpressionVisitor;
import com.oracle.determinations.engine.eval.Relevance;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

/** Handles the case where a rule is concluding the value of a relationship using a value expression */
final class RelationshipValueRule extends AbstractRule {

	private Relationship m_Relationship;
	private EntityExpression m_ValueExpr;
	private String m_ScopeId;
	
	public RelationshipValueRule(Relationship rel, EntityExpression valueExpr)
	{
		// Owned by the relationship's source entity, unlike RelationshipRule, which uses the
		// global entity.
		super(rel.getSourceEntity());
		if (    valueExpr.getTargetEntity() != rel.getTargetEntity() )
		{
			throw new IllegalArgumentException(MessageFormat.format("Incompatible value for {0}.  Cannot use {1} as a {2}",rel.getName(), valueExpr.getTargetEntity().getDescription(), rel.getTargetEntity().getDescription()));
		}
		
		m_Relationship = rel;
		m_ValueExpr = valueExpr;
	}

	
	public void setScopeId(String scopeId)
	{
		// No check here, so a null or empty id is stored as given.
		m_ScopeId = scopeId;
	}
	
	
	public Relationship getConcludingRelationship() {
		return m_Relationship;
	}
	public List<Object> getProvedObjects() {
		return Arrays.asList((Object)m_Relationship);
	}
	
	@Override
  public int think(Session session, List<EntityInstance> instances)
	{
		// First do the standard thing
		int thinkCount = super.think(session, instances);
		// Then do some post processing for dirty relationships
		session.processDirtyRelationship(m_Relationship);
		// Passes on the count from the base class unchanged.
		return thinkCount;
	}
	
	
	@Override
	protected void think(EntityInstance instance)
	{
		// Evaluate the expression
		EvaluationContext ctx = new EvaluationContext(null, m_ScopeId, instance);
		EntityInstanceCollection value = m_ValueExpr.evaluate(ctx, instance);
		// Sets the evaluated collection without comparing it to the current value.
		instance.setRelationship(m_Relationship, value);
	}

	@Override
	public void backwardChain(EntityInstance instance, BackwardChainReporter reporter, Relevance ruleRelevance)
	{
		throw new IllegalArgumentException("This rule does not prove any attributes");
	}

	@Override
	public void visitExpressions(ExpressionVisitor visitor, Object arg)
	{
		// The expression's relationship path is entered and then left, with nothing visited in
		// between.
		m_ValueExpr.enterRelationship(visitor, arg);
		m_ValueExpr.leaveRelationship(visitor, arg);
	}

	
	@Override
	public void backwardChainRelationship(EntityInstance instance, Relationship relationship, BackwardChainReporter reporter,
			                                  Relevance ruleRelevance)
	{
		if (relationship != m_Relationship)
			throw new IllegalArgumentException("this rule does not prove this relationship");

		// Builds the same context as think, so backward chaining sees the same bindings as
		// evaluation.
		EvaluationContext ctx = new EvaluationContext(null, m_ScopeId, instance);
		m_ValueExpr.backwardChain(ctx, instance, reporter, ruleRelevance);
	}
	

	public String toString()
	{
		return "RelationshipValueRule { relationship = " + m_Relationship.toString() + " ; value = " + m_ValueExpr.toString() + " }";
	}
}
