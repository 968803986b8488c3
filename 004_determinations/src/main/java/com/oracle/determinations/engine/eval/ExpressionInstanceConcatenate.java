/*
 * Joins the text values of related instances into one string for a single date slice. The params
 * array is read in groups of three: a first entry that must be Boolean.TRUE, then the value and
 * the separator. Uncertainty takes priority over unknown, and once the result stops being a String
 * no further text is appended.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;

public final class ExpressionInstanceConcatenate extends ExpressionWithRelationship
{
    public ExpressionInstanceConcatenate (EntityExpression relationship, Expression val, Expression separator, String scopeId)
    {
        super (relationship, val, separator, scopeId);
        // Both the value and the separator must have exactly the TEXT type.
        if ( ! (   val.getValueType() == AttributeType.TEXT &&
                   separator.getValueType() == AttributeType.TEXT
               )
           )
            throw new IllegalArgumentException ("Value and separator for InstanceConcatenate() must be text");
    }
    
    @Override
    public Object evaluateSlice (   EntityInstance instance,
                                    YearMonthDay startDate,
                                    YearMonthDay endDate,
                                    Object[] params,
                                    Relevance[] relevance)
    {
        // Starting from an empty string means a slice with no groups returns "".
        Object      result = "";
        
        for (int i=0; i < params.length; i += 3)
        {
            // Any group whose first entry is not Boolean.TRUE makes the whole slice null, before
            // that group's relevance is set.
            if (params[i] != Boolean.TRUE)
                return null;
            
            Relevance.setRelevance (relevance, i+1, startDate, endDate);
            Relevance.setRelevance (relevance, i+2, startDate, endDate);
            
            // Once result is Uncertain.INSTANCE it stays so, because later nulls leave it and the
            // String check blocks further joining.
            if (params[i+1] == Uncertain.INSTANCE || params[i+2] == Uncertain.INSTANCE)
                result = Uncertain.INSTANCE;
            else if (params[i+1] == null || params[i+2] == null)
            {
                if (result != Uncertain.INSTANCE)
                    result = null;
            }
            else if (result instanceof String)
            {
                // The separator goes only between values, so three groups "a", "b", "c" with
                // separator "," give "a,b,c"; the first group's separator is ignored.
                String      sep = i > 0 ? (String) params[i+2] : "";
                result = ((String) result) + sep + ((String) params[i+1]);
            }
        }
        
        return result;
    }

    public byte getValueType()
    {
        return m_RelationshipSubExpressions[0].getValueType();
    }

    @Override
    public String toString() {
        return "ExpressionInstanceConcatenate { relationship = '" + m_EntityExpression + " }";
    }
}
