package com.oracle.determinations.interview.util;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.Date;

public final class ValidationUtils
{
    private ValidationUtils()
    {
        // Utility class, nothing to do
    }
    
    /**
     * Determine if the value is a valid value for the attribute.  Valid
     * values are null, Uncertain.INSTANCE and any instance of the 
     * correct type according to the attribute type.
     */
    public static boolean isValidValue(Attribute attr, Object value)
    {
        // Null (Unknown) and Uncertain are valid
        if( (value == null) || (value == Uncertain.INSTANCE) )
            return true;
        
        // If its a temporal value, check each of the values in the temporal value to determine
        if(value instanceof TemporalValue)
        {
            TemporalValue tv = (TemporalValue) value;
            // Each entry is checked against the attribute's type, so null and uncertain entries
            // pass. An empty temporal value is valid.
            for(int i = 0; i < tv.size(); ++i)
                if(!isValidValue(attr,tv.getValue(i) ))
                    return false;
            
            return true;
        }
        
        // let's check to see that we have the right object type:
        switch(attr.getValueType())
        {
        case AttributeType.BOOLEAN: return value instanceof Boolean;
        case AttributeType.CURRENCY: 
        case AttributeType.NUMBER: return value instanceof Number;
        case AttributeType.DATETIME: return value instanceof Date;
        case AttributeType.DATE: return value instanceof YearMonthDay;
        case AttributeType.TIME_OF_DAY: return value instanceof TimeOfDay;
        case AttributeType.TEXT: return true;
        }
        
        throw new IllegalArgumentException("Invalid value type: " + attr.getValueType());
    }
}
