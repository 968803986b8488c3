/*
 * Evaluates a three-way conditional in which the first sub-expression is the condition and the
 * second and third are the results for true and false. A plain boolean condition evaluates only
 * the chosen branch. A time-varying condition evaluates all three sub-expressions and hands them
 * to TemporalEvaluation.evaluateWithSlices, which receives this object and the values for
 * evaluateSlice to pick per date slice. An uncertain condition gives Uncertain.INSTANCE or null
 * according to the flag fixed at construction, and an unknown (null) condition gives null.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.temporal.TemporalEvaluation;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * Implements a function that performs an if-then-else conditional to two potentially temporal values
 */
public class ExpressionIf extends SimpleExpression
{
    /**
     * When true, an uncertain condition yields null (unknown) instead of Uncertain.INSTANCE, in
     * both evaluate and evaluateSlice.
     */
    protected final boolean m_UnknownWhenUncertainCondition;
    
    /**
     * Defaults to reporting an uncertain condition as Uncertain.INSTANCE.
     */
    public ExpressionIf (Expression conditionExpr, Expression trueExpr, Expression falseExpr)
    {
        this (conditionExpr, trueExpr, falseExpr, false);
    }
    
    public ExpressionIf (Expression conditionExpr, Expression trueExpr, Expression falseExpr, boolean unknownWhenUncertainCondition)
    {
        super (conditionExpr, trueExpr, falseExpr);
        m_UnknownWhenUncertainCondition = unknownWhenUncertainCondition;

        // The two branch types must be compatible, otherwise construction fails with a message
        // naming both types.
        if ( !AttributeType.isCompatible(trueExpr.getValueType(), falseExpr.getValueType()) )
        {
            throw new IllegalArgumentException ("Incompatible values for if().  " +
                        AttributeType.toString(trueExpr.getValueType()) + " is incompatible with "
                        + AttributeType.toString(falseExpr.getValueType()));
        }

        // The condition's type is checked against type code 1, and any incompatible type is
        // rejected.
        if (!AttributeType.isCompatible((byte) 1, conditionExpr.getValueType()))
        {
            throw new IllegalArgumentException ("Condition for if() must be boolean.");
        }
    }

    @Override
    public byte getValueType()
    {
        // The true branch decides the type unless it reports -1, in which case the false branch's
        // type is used.
        byte trueType = m_SubExpressions[1].getValueType();
        return trueType != -1 ? trueType : m_SubExpressions[2].getValueType();
    }
    
    public Object evaluate (EvaluationContext evalContext, EntityInstance instance)
    {
        Object   v = m_SubExpressions[0].evaluate(evalContext, instance);
        
        // Only the selected branch is evaluated, so the other branch is never computed for a
        // non-temporal condition.
        if (Boolean.TRUE == v)
            return m_SubExpressions[1].evaluate(evalContext, instance);
        else if (Boolean.FALSE == v)
            return m_SubExpressions[2].evaluate(evalContext, instance);
        else if (v instanceof TemporalValue)
        {
            // Both branches are evaluated because the condition may differ between slices, and the
            // order (condition, true, false) fixes the indexes that evaluateSlice and the
            // relevance array use.
            Object[] params = { v,
                                m_SubExpressions[1].evaluate(evalContext, instance),
                                m_SubExpressions[2].evaluate(evalContext, instance)
                              };
            return TemporalEvaluation.evaluateWithSlices (instance, params, null, this);
        }
        else if (v == Uncertain.INSTANCE)
        {
            return !m_UnknownWhenUncertainCondition ? Uncertain.INSTANCE : null;
        }
        else if (v != null)
        {
            throw new IllegalStateException ("Condition returned something other than true/false/uncertain/unknown");
        }
        else
            return null;
    }
    
    public Object evaluateSlice (   EntityInstance      instance,
                                    YearMonthDay        startDate,
                                    YearMonthDay        endDate,
                                    Object[]            params,
                                    Relevance[]         relevance)
    {
        Object cond = params[0];    // Boolean.TRUE, Boolean.FALSE, Uncertain.INSTANCE or null
        
        // The condition at index 0 is marked relevant for every slice, whatever its value.
        Relevance.setRelevance (relevance, 0, startDate, endDate);
        
        if (Boolean.TRUE.equals (cond))
        {
            // Only the chosen branch is marked relevant, so a slice with a TRUE condition marks
            // indexes 0 and 1 but not 2.
            Relevance.setRelevance (relevance, 1, startDate, endDate);
            return params[1];
        }
        else if (Boolean.FALSE.equals (cond))
        {
            Relevance.setRelevance (relevance, 2, startDate, endDate);
            return params[2];
        }
        else if (Uncertain.INSTANCE == cond)
        {
            // No branch is marked relevant for an uncertain condition, unlike the unknown case
            // below.
            return m_UnknownWhenUncertainCondition ? null : Uncertain.INSTANCE;
        }
        else
        {
            // An unknown condition marks both branch values relevant for this slice, together with
            // the condition.
            Relevance.setRelevance (relevance, 1, startDate, endDate);
            Relevance.setRelevance (relevance, 2, startDate, endDate);
            return null;
        }
    }

    @Override
    public String toString() {
        return "ExpressionIf { condition = " + m_SubExpressions[0]
                + ", trueValue = " + m_SubExpressions[1]
                + ", falseValue = " + m_SubExpressions[2] + " }";
    }
}
