/*
 * Sums a number or currency value over related instances that satisfy a boolean qualifier, for one
 * date slice. evaluateSlice combines selectors into (value, qualifier) pairs and feeds each to a
 * SumEvaluator with weight 1.0. The evaluator uses the arithmetic mode read from the instance's
 * rulebase. When relevance is tracked, the evaluator marks each pair and the marks are mapped back
 * onto the caller's positions.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;

public final class ExpressionInstanceSum extends ExpressionWithRelationship
{
    public ExpressionInstanceSum (EntityExpression relationship, Expression expression, Expression qualifier)
    {
        super (relationship, expression, qualifier);
        
        // Bitwise test: the summed expression passes if its type shares any bit with
        // NUMBER_OR_CURRENCY.
        if (0 == (expression.getValueType() & AttributeType.NUMBER_OR_CURRENCY))
            throw new IllegalArgumentException ("Sequence for instance summation must be number of currency");
        // The qualifier passes if its type shares any bit with AttributeType.BOOLEAN.
        if (0 == (qualifier.getValueType() & AttributeType.BOOLEAN))
            throw new IllegalArgumentException ("Qualifier for instance summation must be boolean");
    }
    
    public ExpressionInstanceSum (EntityExpression relationship, Expression expression, Expression qualifier, String scopeId)
    {
        super (relationship, expression, qualifier, scopeId);
        
        if (0 == (expression.getValueType() & AttributeType.NUMBER_OR_CURRENCY))
            throw new IllegalArgumentException ("Sequence for instance summation must be number of currency");
        if (0 == (qualifier.getValueType() & AttributeType.BOOLEAN))
            throw new IllegalArgumentException ("Qualifier for instance summation must be boolean");
    }
    
    public Object evaluateSlice (   EntityInstance  instance,
                                    YearMonthDay    startDate,
                                    YearMonthDay    endDate,
                                    Object[]        params,
                                    Relevance[]     relevance)
    {
        Object[]        combinedParams = combineSelectors(params, 1, false);
        Relevance[]     combinedRelevance = combineRelevance (relevance, 1);
        // The fast-math setting comes from the rulebase of the evaluated instance's entity and
        // decides how SumEvaluator does its arithmetic.
        boolean         fastMath = instance.getEntity().getRulebase().isFastMath();
        SumEvaluator    eval = new SumEvaluator (fastMath);
        
        for (int i=0; i < combinedParams.length; i += 2)
        {
            // A weight of 1.0 counts each qualifying instance once, and a false return from
            // feedValue stops feeding.
            if ( !eval.feedValue (combinedParams[i], combinedParams[i+1], 1.0) )
                break;
        }
        
        if (relevance != null)
        {
            for (int i=0; i < combinedParams.length; i += 2)
            {
                // All pairs are revisited for relevance, including any after an early stop.
                eval.setRelevance (combinedParams[i], combinedParams[i+1], startDate, endDate, combinedRelevance[i], combinedRelevance[i+1]);
            }
            extractSelectorRelevance (params, 1, false, combinedRelevance, relevance);
        }

        return eval.getResult();
    }

    public byte getValueType()
    {
        return m_RelationshipSubExpressions[0].getValueType();
    }

    @Override
    public String toString() {
        return "ExpressionInstanceSum { "
                + "' ; qualifier = " + m_RelationshipSubExpressions[1]
                + " ; attribute = " + m_RelationshipSubExpressions[0]
                + " }";
    }
}
