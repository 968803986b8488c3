/*
 * Sets a relationship on each source instance to the result of an entity expression evaluated in a
 * single context bound to m_ScopeId. The constructor rejects an expression whose target entity
 * differs from the relationship's target. The batch think delegates to the base class and then
 * marks the relationship dirty once. Backward chaining runs the same expression in the same kind
 * of context, and only for the relationship this rule concludes.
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

/**
 * A rule to prove a relationship value based on the value of an expression.
 */

final class RelationshipValueRule extends AbstractRule {
    // The relationship to infer.
    private Relationship m_Relationship;

    // The expression to be assigned to the relationship under consideration
    private EntityExpression m_ValueExpr;

    // Scope identifier for the context the expression must be evaluated by.
    private String m_ScopeId;

    /**
     * Constructor.
     * 
     * @param rel The relationship to derive.
     * @param valueExpr an expression defining the value derived for {@code rel}.
     */
    public RelationshipValueRule(Relationship rel, EntityExpression valueExpr) {
        // Unlike the other relationship rules, this one is anchored on the relationship's source
        // entity.
        super(rel.getSourceEntity());
        // Entities are compared by identity; an expression yielding instances of one entity cannot
        // be assigned to a relationship whose targets are another entity, even if their
        // descriptions match.
        if (valueExpr.getTargetEntity() != rel.getTargetEntity()) {
            throw new IllegalArgumentException(MessageFormat.format("Incompatible value for {0}.  Cannot use {1} as a {2}",
                rel.getName(), valueExpr.getTargetEntity().getDescription(), rel.getTargetEntity().getDescription()));
        }
        m_Relationship = rel;
        m_ValueExpr = valueExpr;
    }

    /**
     * No check is made here, so a null or empty scope id is stored as given.
     */
    public void setScopeId(String scopeId) {
        m_ScopeId = scopeId;
    }

    public Relationship getConcludingRelationship() {
        return m_Relationship;
    }

    @Override
    public List<Object> getProvedObjects() {
        return Arrays.asList(new Object[]{m_Relationship});
    }

    @Override
    public void think(Session session, List<EntityInstance> instances) {
        // The dirty relationship is processed once, after the base class has handled the
        // instances.
        super.think(session, instances);
        session.processDirtyRelationship(m_Relationship);
    }
    @Override
    protected void think(EntityInstance instance) {
        // The context has no parent, so the expression sees only the instance bound under
        // m_ScopeId.
        EvaluationContext ctx = new EvaluationContext(null, m_ScopeId, instance);
        EntityInstanceCollection value = m_ValueExpr.evaluate(ctx, instance);
        // The value is written without the equivalence check the other relationship rules make.
        instance.setRelationship(m_Relationship, value);
    }

    @Override
    public void backwardChain(EntityInstance instance, BackwardChainReporter reporter, Relevance ruleRelevance) {
        throw new IllegalArgumentException("This rule does not prove any attributes");
    }

    @Override
    public void visitExpressions(ExpressionVisitor visitor, Object arg) {
        // The relationship is entered and left at once, so the visitor sees it as a single level
        // with nothing nested inside.
        m_ValueExpr.enterRelationship(visitor, arg);
        m_ValueExpr.leaveRelationship(visitor, arg);
    }

    @Override
    public void backwardChainRelationship(EntityInstance instance, Relationship relationship, BackwardChainReporter reporter, Relevance ruleRelevance) {
        // Only the one relationship this rule concludes can be backward chained here.
        if (relationship != m_Relationship) {
            throw new IllegalArgumentException("this rule does not prove this relationship");
        }
        EvaluationContext ctx = new EvaluationContext(null, m_ScopeId, instance);
        // Backward-chain the value expression
        m_ValueExpr.backwardChain(ctx, instance, reporter, ruleRelevance);
    }

    @Override
    public String toString() {
        return "RelationshipValueRule { " +
              "relationship = " + m_Relationship.toString() +
              " ; value = " + m_ValueExpr.toString() + " }";
    }

}
