/*
 * Finds, for one date slice, the single value held by related instances whose condition is true.
 * The constructor passes the condition before the value to the superclass, so the combined
 * parameters come in (condition, value) pairs. The loop stops at the first uncertainty. The result
 * is uncertain first, unknown second, then the found value, and uncertain when no instance
 * qualified.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * Finds distinct values relating to each interval.  If a value is found to be uncertain or overlapping
 * (more than one value found in the same interval), then the produced value in that interval is
 * 'uncertain'
 */
public final class ExpressionInstanceDistinctValue  extends ExpressionWithRelationship
{
    public ExpressionInstanceDistinctValue (EntityExpression relationship, Expression value, Expression condition, String scopeId)
    {
        // The argument order places the condition at index 0 and the value at index 1, which is
        // why getValueType reads index 1.
        super (relationship, condition, value, scopeId);
        
        if (0 == (condition.getValueType() & AttributeType.BOOLEAN))
            throw new IllegalArgumentException ("condition for instance distinct value must be boolean");
    }
    
    @Override
    public Object evaluateSlice (   EntityInstance      instance,
                                    YearMonthDay        startDate,
                                    YearMonthDay        endDate,
                                    Object[]            params,
                                    Relevance[]         relevance)
    {
        Object[]    combinedParams = combineSelectors (params, 0, false);
        Relevance[] combinedRelevance = combineRelevance (relevance, 0);
        Object      distinctVal = null;
        boolean     uncertain = false;
        boolean     unknown = false;
        boolean     distinctFound = false;
        
        // The loop exits as soon as uncertain is set, so later pairs get no relevance marked.
        for (int i=0; i < combinedParams.length && !uncertain; i += 2)
        {
            Object  condition = combinedParams[i];
            Object  value = combinedParams[i+1];
            
            if (combinedRelevance != null)
                combinedRelevance[i].setRelevance (startDate, endDate);
            
            // Clearing distinctFound after an uncertain or unknown condition changes how a later
            // true pair is handled: with TRUE a, null, TRUE b, the reset keeps b from flagging
            // uncertain, and the result is null because unknown is set.
            if (Uncertain.INSTANCE == condition)
            {
                uncertain = true;
                distinctFound = false;
            }
            else if (condition == null)
            {
                unknown = true;
                distinctFound = false;
            }
            else
            {
                if ( ((Boolean) condition).booleanValue() )
                {
                    if (combinedRelevance != null)
                        combinedRelevance[i+1].setRelevance (startDate, endDate);
                    
                    // A second qualifying instance or an uncertain value makes the slice
                    // uncertain, even when two qualifying values are equal, since values are never
                    // compared.
                    if (distinctFound || value == Uncertain.INSTANCE)
                        uncertain = true;
                    else if (value == null)
                        unknown = true;
                    else
                        distinctVal = value;
                    // distinctFound is set even when the qualifying value was null or uncertain.
                    distinctFound = true;
                }
            }
        }
        
        if (relevance != null)
            extractSelectorRelevance (params, 0, false, combinedRelevance, relevance);
        
        if (uncertain)
            return Uncertain.INSTANCE;
        if (unknown)
            return null;
        if (distinctFound)
            return distinctVal;
        // No qualifying instance (no pairs, or all conditions false) gives Uncertain.INSTANCE, not
        // null.
        return Uncertain.INSTANCE;
    }
    
    public byte getValueType()
    {
        return m_RelationshipSubExpressions[1].getValueType();
    }

    @Override
    public String toString() {
        return "ExpressionInstanceDistinctValue { ' "
                + "; qualifier = " + m_RelationshipSubExpressions[1]
                + " ; expression = " + m_RelationshipSubExpressions[0]
                + " }";
    }
}
