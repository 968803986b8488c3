package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;

/**
 * Contract shared by all rule expressions. Constructors in this package read getValueType as bit
 * flags, ANDing operand types and testing masks. The type is therefore checked once, when the
 * enclosing expression is built.
 */
public interface Expression {

    /**
     * Evaluate the expression and return the value.
     *
     * @param instance The entity instance to use as the root of the evaluation.
     * @return the calculated value, using Java objects. See {@link AttributeType} for the mappings from Java types
     * to attribute types.
     */
    Object evaluate(EvaluationContext evalContext, EntityInstance instance);

    /**
     * Perform backward chaining. This step calculates the attributes and rules that are required to evaluate the
     * value of this expression. If there are no required values / rules, nothing will be reported. If the value
     * is a user-settable value, then the Reporter will be notified that that attribute needs to be input by the user.
     * @param instance The entity instance to use as the root of the evaluation.
     * @param reporter The reporter to use for backward chaining
     * @param expressionRelevance The set of reasons why the expression is relevant
     */
    void backwardChain(EvaluationContext evalContext,
            EntityInstance instance, BackwardChainReporter reporter, Relevance expressionRelevance);

    /**
     * Visitor pattern for all 'children' - this will call back into the visitor for any expressions that
     * are nested within the local expression.
     */
    void acceptChildren(ExpressionVisitor visitor, Object arg);

    /**
     * The value type of the expression - this is done in a non-Java language agnostic fashion. See
     * {@link AttributeType} for the return values of this method.
     *
     * @return the type.
     */
    byte getValueType();
}
