/*
 * Wraps a child expression and delegates evaluation, visiting and value type to it unchanged.
 * During backward chaining it brackets the child's chaining between enterTaggedExpression and
 * leaveTaggedExpression on the reporter, so whatever the child reports in between is seen within
 * that tag collection.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.RuleTagCollection;

/**
 * A tag expression simply wraps another expression, and reports the values
 * of the tags during back-chaining evaluation. It has the same semantics
 * as the wrapped expression.
 *
 */
public class ExpressionTag implements Expression
{
    public ExpressionTag(Expression child, RuleTagCollection tags)
    {
        m_Child = child;
        m_Tags  = tags;
    }


    public Object evaluate(EvaluationContext evalContext,
                           EntityInstance    instance)
    {
        // Tags have no effect on the value; evaluation is a straight pass-through.
        return m_Child.evaluate(evalContext, instance);
    }


    public void backwardChain(EvaluationContext      evalContext,
                              EntityInstance         instance,
                              BackwardChainReporter  bcReporter,
                              Relevance              expressionRelevance)
    {
        // Enter must come before the child's backward chain and leave after it, so the reporter
        // holds these tags exactly while the child reports its dependencies.
        bcReporter.enterTaggedExpression(m_Tags);
        m_Child.backwardChain(evalContext, instance, bcReporter, expressionRelevance);
        bcReporter.leaveTaggedExpression();
    }


    public void acceptChildren(ExpressionVisitor visitor, Object arg)
    {
        // Only the child is visited; the tags are not exposed to visitors.
        visitor.visitExpression(m_Child, arg);
    }


    public byte getValueType()
    {
        return m_Child.getValueType();
    }


    // ======================================================================
    // Private Members
    // ======================================================================

    private static final long serialVersionUID = -2569849263772794908L;

    private final Expression        m_Child;
    private final RuleTagCollection m_Tags;

}
