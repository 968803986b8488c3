/*
 * Wraps a fixed text value, either a String or a TemporalValue, that evaluate and getValue return
 * as the same object on every call. It has no children to visit and contributes nothing when
 * backward chaining.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.TemporalValue;

/**
 * Constant text expression.
 */
public final class ExpressionTextConstant implements Expression {

    /**
     * Typed as Object so it can hold either constructor's argument. Both constructors reject null,
     * so it is never null.
     */
    private final Object m_Value;

    /**
     * @param v
     *            constant text value
     * @throws NullPointerException
     *            if value is <code>null</code>
     */
    public ExpressionTextConstant(final String v) {
        if (v == null) {
            throw new NullPointerException("Constant text expression cannot be null");
        }
        m_Value = v;
    }

    public ExpressionTextConstant(final TemporalValue v) {
        if (v == null) {
            throw new NullPointerException("Constant text expression cannot be null");
        }
        m_Value = v;
    }

    @Override
    public Object evaluate(EvaluationContext evalContext, EntityInstance instance) {
        return m_Value;
    }

    @Override
    public void acceptChildren(ExpressionVisitor visitor, Object arg) {
    }

    @Override
    public void backwardChain(EvaluationContext evalContext, EntityInstance instance, BackwardChainReporter reporter, Relevance expressionRelevance ) {
    }

    @Override
    public byte getValueType() {
        // TEXT is reported for both forms, including a TemporalValue whose type is not checked
        // here.
        return AttributeType.TEXT;
    }

    /**
     * @return constant value
     */
    public Object getValue() {
        return m_Value;
    }

    @Override
    public String toString() {
        return "ExpressionTextConstant { value = '" + m_Value + "' }";
    }

}
