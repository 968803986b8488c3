/*
 * Binary expression base whose temporal slice evaluation goes through
 * ExpressionEvaluation.evaluateNonConditionalFunction, passing this object as the
 * NonConditionalSliceEvaluator callback, so subclasses only compute a value from the
 * already-evaluated parameters.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * Base class for non-conditional binary simple expressions. Slice evaluation is delegated to
 * {@link ExpressionEvaluation#evaluateNonConditionalFunction}, which calls back into
 * {@link #evaluateSliceNonConditional}.
 */
public abstract class NonConditionalSimpleBinaryExpression extends SimpleBinaryExpression implements
        NonConditionalSliceEvaluator {
    public NonConditionalSimpleBinaryExpression(Expression subExpression1, Expression subExpression2) {
        super(subExpression1, subExpression2);
    }

    /**
     * The slice dates and relevance array go only to the shared helper; a subclass never sees
     * them, because evaluateSliceNonConditional takes just the instance and params.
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
