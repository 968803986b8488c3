package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * Base class for non-conditional unary simple expressions. Slice evaluation is delegated to
 * {@link ExpressionEvaluation#evaluateNonConditionalFunction}, which calls back into
 * {@link #evaluateSliceNonConditional}.
 */
public abstract class NonConditionalSimpleUnaryExpression extends SimpleUnaryExpression implements
        NonConditionalSliceEvaluator {
    public NonConditionalSimpleUnaryExpression(Expression subExpression1) {
        // The single sub-expression is handed to SimpleUnaryExpression unchanged.
        super(subExpression1);
    }

    @Override
    public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate,
            Object[] params, Relevance[] relevance) {
        // Passes itself as the callback; subclasses supply only evaluateSliceNonConditional.
        return ExpressionEvaluation.evaluateNonConditionalFunction(instance, startDate, endDate,
                params, relevance, this);
    }

    @Override
    public abstract Object evaluateSliceNonConditional(EntityInstance instance, Object[] params);
}
