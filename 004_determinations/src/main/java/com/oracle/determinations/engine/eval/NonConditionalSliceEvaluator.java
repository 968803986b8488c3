package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;

/**
 * Provides a non-conditional evaluation model for expressions.
 */
public interface NonConditionalSliceEvaluator {
    /**
     * Perform non-conditional evaluation of this expression against the provided set of parameters.
     * @param instance is the instance the expression is being evaluated on
     * @param params contains the evaluated parameters for the expression
     * @return the evaluation return value
     */
    public abstract Object evaluateSliceNonConditional(EntityInstance instance, Object[] params);
}
