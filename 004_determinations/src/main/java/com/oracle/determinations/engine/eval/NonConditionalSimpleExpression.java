/*
 * Base for simple expressions of any arity that evaluate each temporal slice through
 * ExpressionEvaluation.evaluateNonConditionalFunction, passing itself as the
 * NonConditionalSliceEvaluator callback. The one-, two- and three-argument constructors only wrap
 * their arguments into an array for the array constructor, so the sub-expression order in the
 * array matches the argument order.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * Base class for non-conditional simple expressions. Slice evaluation is delegated to
 * {@link ExpressionEvaluation#evaluateNonConditionalFunction}, which calls back into
 * {@link #evaluateSliceNonConditional}.
 */
public abstract class NonConditionalSimpleExpression extends SimpleExpression implements
        NonConditionalSliceEvaluator {
    public NonConditionalSimpleExpression(Expression subExpression) {
        this(new Expression[] { subExpression });
    }

    public NonConditionalSimpleExpression(Expression subExpression1, Expression subExpression2) {
        this(new Expression[] { subExpression1, subExpression2 });
    }

    public NonConditionalSimpleExpression(Expression subExpression1, Expression subExpression2,
            Expression subExpression3) {
        this(new Expression[] { subExpression1, subExpression2, subExpression3 });
    }

    public NonConditionalSimpleExpression(Expression[] subExpressions) {
        super(subExpressions);
    }

    /**
     * The slice dates and relevance are consumed by the shared helper; the subclass callback
     * receives only the instance and the parameter values for the slice.
     */
    @Override
    public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate,
            Object[] params, Relevance[] relevance) {
        return ExpressionEvaluation.evaluateNonConditionalFunction(instance, startDate, endDate,
                params, relevance, this);
    }

    @Override
    public abstract Object evaluateSliceNonConditional(EntityInstance instance, Object[] params);
}
