/*
 * Computes the maximum or minimum of a value over related instances that satisfy a qualifier, for
 * one date slice. evaluateSlice combines selectors into (value, qualifier) pairs, feeds each pair
 * to a MinMaxEvaluator built for the chosen operator, and takes its result. When relevance is
 * tracked, it lets the evaluator mark each pair's relevance and then maps that back onto the
 * caller's positions.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;

public final class ExpressionInstanceMinMax extends ExpressionWithRelationship
{
    /**
     * Holds MAXIMUM or MINIMUM; both constructors reject any other value.
     */
    private final byte  m_Op;
    
    public final static byte    MAXIMUM = 1;
    public final static byte    MINIMUM = 2;
    
    public ExpressionInstanceMinMax (byte op, EntityExpression relationship, Expression val, Expression qualifier)
    {
        super (relationship, val, qualifier);

        // The range test depends on MAXIMUM and MINIMUM being 1 and 2, so any new operator code
        // would need this check changed.
        if (op < MAXIMUM || op > MINIMUM)
            throw new IllegalArgumentException ("Cannot decipher operator " + op);
        // Only a value type exactly equal to BOOLEAN is rejected here.
        if (val.getValueType() == AttributeType.BOOLEAN)
            throw new NullPointerException ("Sequence for instance minimum/maximum cannot be of type Boolean");

        // Bitwise test: the qualifier's type passes if it shares any bit with
        // AttributeType.BOOLEAN.
        if (0 == (qualifier.getValueType() & AttributeType.BOOLEAN))
            throw new IllegalArgumentException ("Qualifier for instance minimum/maximum must be boolean");

        m_Op = op;
    }

    public ExpressionInstanceMinMax (byte op, EntityExpression relationship, Expression val, Expression qualifier, String scopeId)
    {
        super (relationship, val, qualifier, scopeId);

        if (op < MAXIMUM || op > MINIMUM)
            throw new IllegalArgumentException ("Cannot decipher operator " + op);
        if (val.getValueType() == AttributeType.BOOLEAN)
            throw new NullPointerException ("Sequence for instance minimum/maximum cannot be of type Boolean");

        if (0 == (qualifier.getValueType() & AttributeType.BOOLEAN))
            throw new IllegalArgumentException ("Qualifier for instance minimum/maximum must be boolean");

        m_Op = op;
    }

    public Object evaluateSlice (   EntityInstance  instance,
                                    YearMonthDay    startDate,
                                    YearMonthDay    endDate,
                                    Object[]        params,
                                    Relevance[]     relevance)
    {
        // Selector index 1 is the qualifier, because the superclass got the value first and the
        // qualifier second.
        Object[]        combinedParams = combineSelectors(params, 1, false);
        Relevance[]     combinedRelevance = combineRelevance (relevance, 1);
        MinMaxEvaluator eval = new MinMaxEvaluator (m_Op);
        
        for (int idx=0; idx < combinedParams.length; idx += 2)
        {
            // The evaluator returns false to stop early, and remaining pairs then do not affect
            // the result.
            if (!eval.feedValue (combinedParams[idx], combinedParams[idx+1]))
                break;
        }
        
        Object      result = eval.calculateResult();
        
        if (combinedRelevance != null)
        {
            // Every pair is visited here, including those after an early stop, and the evaluator
            // decides which positions are relevant.
            for (int idx=0; idx < combinedParams.length; idx += 2)
            {
                eval.setRelevance (combinedParams[idx], combinedParams[idx+1], startDate, endDate, combinedRelevance[idx], combinedRelevance[idx+1]);
            }
            extractSelectorRelevance (params, 1, false, combinedRelevance, relevance);
        }
        
        return result;
    }

    public byte getValueType()
    {
        return m_RelationshipSubExpressions[0].getValueType();
    }

    @Override
    public String toString() {
        // Any operator other than MINIMUM is printed as Max.
        String  type = m_Op == MINIMUM ? "Min" : "Max";
        
        return "ExpressionInstance" + type + " { relationship = '" + m_EntityExpression
                + " }";
    }
}
