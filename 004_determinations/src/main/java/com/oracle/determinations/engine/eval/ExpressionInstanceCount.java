/*
 * Counts, for one date slice, how many related instances satisfy a boolean qualifier, returning
 * the count as a Double. evaluateSlice merges the selector entries into the parameters with
 * combineSelectors and passes them, with this object as the evaluator, to
 * ExpressionEvaluation.evaluateNonConditionalFunction. Relevance is gathered on the combined
 * positions and then mapped back onto the caller's positions with extractSelectorRelevance.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;

public final class ExpressionInstanceCount  extends ExpressionWithRelationship
                                            implements NonConditionalSliceEvaluator
{
    public ExpressionInstanceCount (EntityExpression relationship, Expression qualifier)
    {
        super (relationship, qualifier);
        
        // Bitwise test: the qualifier's type passes if it shares any bit with
        // AttributeType.BOOLEAN.
        if (0 == (qualifier.getValueType() & AttributeType.BOOLEAN))
            throw new IllegalArgumentException ("Qualifier for instance count must be boolean");
    }
    
    public ExpressionInstanceCount (EntityExpression relationship, Expression qualifier, String scopeId)
    {
        super (relationship, qualifier, scopeId);
        // Only this constructor rejects a null relationship explicitly.
        if (relationship == null)
            throw new NullPointerException ("Relationship for instance count should not be null");
        if (0 == (qualifier.getValueType() & AttributeType.BOOLEAN))
            throw new IllegalArgumentException ("Qualifier for instance count must be boolean");
    }
    
    @Override
    public Object evaluateSlice (   EntityInstance  instance,
                                    YearMonthDay    startDate,
                                    YearMonthDay    endDate,
                                    Object[]        params,
                                    Relevance[]     relevance)
    {
        Object[]    combinedParams = combineSelectors (params, 0, false);
        // A combined relevance array is built only when the caller tracks relevance; a null array
        // skips all relevance work.
        Relevance[] combinedRelevance = relevance == null ? null : Relevance.create (combinedParams.length);
        Object      result = ExpressionEvaluation.evaluateNonConditionalFunction (
                                    instance, startDate, endDate, combinedParams, combinedRelevance, this);
        // Copies the relevance set on combined positions back to the caller's original parameter
        // positions.
        if (relevance != null)
            extractSelectorRelevance (params, 0, false, combinedRelevance, relevance);
        return result;
    }

    public Object evaluateSliceNonConditional(EntityInstance instance,
            Object[] params) {
        int         count = 0;

        for (int i = 0; i < params.length; i++)
        {
            // Only entries equal to Boolean.TRUE are counted, so TRUE, FALSE, TRUE gives 2.0.
            if (params[i].equals(Boolean.TRUE))
                count ++;
        }

        return new Double (count);
    }
    
    public byte getValueType()
    {
        return AttributeType.NUMBER;
    }

    @Override
    public String toString() {
        return "ExpressionInstanceCount { relationship = '" + m_EntityExpression
                + ", condition = '" + m_RelationshipSubExpressions[0]
                + " }";
    }
}
