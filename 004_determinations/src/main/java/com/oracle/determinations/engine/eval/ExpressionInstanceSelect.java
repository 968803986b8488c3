/*
 * Picks, for one date slice, the value of the single related instance whose condition holds,
 * reading params as (condition, value) pairs. The result is uncertain if any condition is
 * uncertain or more than one is true, null if any condition is unknown, and otherwise the value of
 * the one true pair. When no pair is true the result stays Uncertain.INSTANCE.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;

public final class ExpressionInstanceSelect extends ExpressionWithRelationship
{
    public ExpressionInstanceSelect (EntityExpression relationship, Expression subexpression)
    {
        super (relationship, subexpression);
    }
    
    public ExpressionInstanceSelect (EntityExpression relationship, Expression subexpression, String scopeId)
    {
        super (relationship, subexpression, scopeId);
    }
    
    public Object evaluateSlice (   EntityInstance  instance,
                                    YearMonthDay    startDate,
                                    YearMonthDay    endDate,
                                    Object[]        params,
                                    Relevance[]     relevance)
    {
        // No related instances gives Uncertain.INSTANCE, and no relevance is set.
        if (params.length == 0)
            return Uncertain.INSTANCE;

        boolean anyUncertain = false;
        boolean anyUnknown = false;
        boolean anyTrue = false;
        boolean multipleTrue = false;
        // This starting value is returned when no condition is true, so all-FALSE conditions give
        // Uncertain.INSTANCE.
        Object  trueValue = Uncertain.INSTANCE;

        for (int i=0; i < params.length; i += 2)
        {
            if (params[i] == null)
                anyUnknown = true;
            else if (params[i] == Uncertain.INSTANCE)
                anyUncertain = true;
            else if (Boolean.TRUE.equals (params [i]))
            {
                // With several true conditions the last value is kept, but the result is uncertain
                // regardless.
                trueValue = params[i+1];

                if (anyTrue)
                    multipleTrue = true;
                else
                    anyTrue = true;
            }
        }
        
        if (relevance != null)
        {
            for (int i=0; i < params.length; i += 2)
            {
                // For an uncertain result only the conditions that caused it are marked: uncertain
                // ones, and true ones when more than one is true; no values are marked.
                if (anyUncertain || multipleTrue)
                {
                    if (params[i] == Uncertain.INSTANCE || (multipleTrue && Boolean.TRUE.equals (params[i])))
                    {
                        relevance[i].setRelevance (startDate, endDate);
                    }
                }
                else if (Boolean.TRUE.equals (params[i]) )
                {
                    relevance[i].setRelevance (startDate, endDate);
                    relevance[i+1].setRelevance (startDate, endDate);
                }
                else if (params[i] == null)
                {
                    relevance[i].setRelevance (startDate, endDate);
                }
            }
        }

        // Uncertainty beats unknown, so one null and one uncertain condition give
        // Uncertain.INSTANCE.
        if (anyUncertain || multipleTrue)
            return Uncertain.INSTANCE;
        else if (anyUnknown)
            return null;
        else
            return trueValue;
    }

    public byte getValueType()
    {
        return m_RelationshipSubExpressions[0].getValueType();
    }
    
    public String toString()
    {
        StringBuffer    buffer = new StringBuffer (80);
        
        buffer.append ("ExpressionInstanceSelect { m_Relationship = ");
        buffer.append (m_EntityExpression);
        buffer.append (", m_Subexpression = ");
        buffer.append (m_RelationshipSubExpressions[0]);
        buffer.append ('}');
        
        return buffer.toString();
    }
}
