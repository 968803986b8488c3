/*
 * Converts a stored attribute value string back into a typed engine value, chosen by an attribute
 * type code. The sentinel strings for unknown and uncertain are checked before the type, so for
 * every type they become null and the uncertain marker. Parse failures surface as
 * IllegalArgumentException. The exception is a datetime that does not exist in the given time
 * zone: it is logged and becomes uncertain.
 */
package com.oracle.determinations.interview.util;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.text.DateNotInTimeZoneException;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.util.text.DoublePrecisionFormatter;

import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;

public final class StringUtils
{
    private StringUtils()
    {
        // Utility class, nothing to do
    }
    
    
    /**
     * These sentinels are matched with exact, case-sensitive equals, so any variant falls through
     * to normal type parsing.
     */
    public static final String    UNKNOWN = "###unknown###";
    public static final String  UNCERTAIN = "###uncertain###";
    
    public static final String       TRUE = "true";
    public static final String      FALSE = "false";
    
    public static final String DECIMAL_FORMAT = "0.#####################";
    
        
    /**
     * The value must be non-null because equals is called on it first; tz is only read for
     * DATETIME values.
     */
    public static Object parse(byte type, String value, TimeZone tz)
    {
        if(value.equals(UNKNOWN))
            return null;
        
        if(value.equals(UNCERTAIN))
            return Uncertain.INSTANCE;
        
        switch(type)
        {
        case AttributeType.NUMBER:
        case AttributeType.CURRENCY:
            // Any failure from the formatter, checked or not, is rethrown as an
            // IllegalArgumentException that names the input text.
            try                 { return DoublePrecisionFormatter.CANONICAL_ROUNDED.parse(value); }
            catch(Exception ex) { throw new IllegalArgumentException("Cannot parse value as a number: " + value); }
            
        case AttributeType.BOOLEAN: 
            // The input is lower-cased first, so "TRUE" and "False" are accepted, but "1" or "yes"
            // reach the throw.
            if(value.toLowerCase().equals(TRUE))
                return Boolean.TRUE;
            else if(value.toLowerCase().equals(FALSE))
                return Boolean.FALSE;
            
            throw new IllegalArgumentException("Cannot parse value as a boolean: " + value);
             
        case AttributeType.TEXT: return value;
        
        case AttributeType.DATETIME: 
            try
            {
                return DateTimeFormatter.parseDefault(tz, value);
            }
            catch(IllegalArgumentException ex)
            {
                // Note: When deserializing some or all of the future
                // values for a temporal attribute, we check to see
                // if those future dates really exist in the timezone.
                // This is to handle the case of dates that used to be
                // valid in a timezone, but then the database changed
                // and they no longer are.
                if(ex instanceof DateNotInTimeZoneException)
                {
                    LogManager.getLogger(StringUtils.class).warn("Date time value '" + value + 
                            "' does not exist in timezone '" + tz.getID() + "'. Setting value to 'uncertain'.");
                    return Uncertain.INSTANCE;
                }
                
                // Any other IllegalArgumentException from the datetime parser propagates
                // unchanged.
                throw ex;
            }
            
        case AttributeType.DATE: 
            try                 { return YearMonthDay.fromString(value); }
            catch(Exception ex) { throw new IllegalArgumentException("Cannot parse value as a date: " + value); }
        case AttributeType.TIME_OF_DAY: return TimeOfDay.parse(value);            
        }
        
        // Only unmatched type codes get here, because every case above either returns or throws.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
}
