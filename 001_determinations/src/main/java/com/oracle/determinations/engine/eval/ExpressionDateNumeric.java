package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.ObjectStreamException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Represents a datetime expression that consists of performing a
 * simple arithmetic operation on a datetime value and a numeric value.
 */
public final class ExpressionDateNumeric
        extends NonConditionalSimpleBinaryExpression
{
    private final byte m_Op;
    /**
     * This value both selects the evaluation branch and is returned as the result type.
     */
    private final byte m_LeftType;

    public final static byte ADD_DAYS = 1, MIN_OP = ADD_DAYS;
    public final static byte ADD_WEEKS = 2;
    public final static byte ADD_MONTHS = 3;
    public final static byte ADD_YEARS = 4;
    public final static byte ADD_HOURS = 5;
    public final static byte ADD_MINUTES = 6;
    public final static byte ADD_SECONDS = 7, MAX_OP = ADD_SECONDS;

    /**
     * Creates a new instance.
     *
     * @param op                    The operator to be performed.
     * @param left                  The left expression.
     * @param right                 The right expression.
     * @throws                      IllegalArgumentException Thrown if the
     *                              expressions are not supported for this
     *                              operator.
     */
    public ExpressionDateNumeric(byte op, Expression left, Expression right)
    {
        super(left, right);
        m_LeftType = left.getValueType();

        // These two checks run before the operator range check, so an out-of-range op with such a
        // left type reports the time or date message instead.
        if (((m_LeftType & AttributeType.TIME_OF_DAY) != 0) && op < ADD_HOURS)
        {
            throw new IllegalArgumentException("Cannot add days, weeks, months, "
                                               + "or years to a time of day.");
        }

        if (((m_LeftType & AttributeType.DATE) != 0) && op >= ADD_HOURS)
        {
            throw new IllegalArgumentException("Cannot add hours, minutes, or " 
                                               + "seconds to a date.");
        }

        // Fail if the operation is unknown or incompatible with the left type
        if (op < MIN_OP || op > MAX_OP)
        {
            throw new IllegalArgumentException("Cannot decipher operator " + op);
        }
        if (((m_LeftType & ~0x2f) == 0))
        {
            throw new IllegalArgumentException("Cannot perform date expression "
                    + "on left expression with type " + AttributeType.toString(m_LeftType));
        }

        // Fail if the right-hand expression is not a numeric expression
        byte type = right.getValueType();
        // The right operand must have a bit of 0xc set, the same test ExpressionDivMod applies to
        // its numeric operands.
        if (((type & AttributeType.NUMBER_OR_CURRENCY) == 0))
        {
            throw new IllegalArgumentException("Cannot perform date expression "
                    + "on right expression with type " + AttributeType.toString(type));
        }

        // Remember the operation being used
        m_Op = op;
    }

    @Override
    public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params)
    {
        
        // If the datatype is a time of day...
        if (m_LeftType == AttributeType.TIME_OF_DAY)
        {
        	// Extract the parameters and convert to normal integers.
        	TimeOfDay lv = (TimeOfDay) params[0];
        	// intValue truncates toward zero, so an offset of 1.5 hours adds one hour and -1.5
        	// subtracts one.
        	Number rv = (Number) params[1];
        	// Get the time of day into second-since-midnight
        	int secondsAfterMidnight = lv.getSecondsAfterMidnight();
            
        	// And get our offset in full seconds
        	int offset = rv.intValue();
        	 
            // Number of seconds in each day used while times wrap around midnight
        	int theNumberOfSecondsInEachDay = 60 * 60 * 24;
        	
        	// Perform operation
            switch (m_Op)
            {
                case ADD_HOURS:
                    secondsAfterMidnight = secondsAfterMidnight + offset * 60 * 60;
                    break;
                case ADD_MINUTES:
                    secondsAfterMidnight = secondsAfterMidnight + 60 * offset;
                    break;
                case ADD_SECONDS:
                    secondsAfterMidnight = secondsAfterMidnight + offset;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown operator specified "
                            + "for time of day numeric expression: " + m_Op);
            }
            
            // Wrap negative times back into the day
            if (secondsAfterMidnight < 0)
            {
            	// Example: -3600 seconds gives 0 past days and becomes 82800 (23:00:00). Exactly
            	// -86400 gives 1 past day and becomes 86400, which the next check reduces to 0.
            	int numberOfPastDays = -secondsAfterMidnight / theNumberOfSecondsInEachDay;
            	secondsAfterMidnight = secondsAfterMidnight + (1 + numberOfPastDays) * theNumberOfSecondsInEachDay;
            }
            
            // Wrap times of 24 hours or more back into the day
            if (secondsAfterMidnight >= theNumberOfSecondsInEachDay)
            {
            	// Example: 90000 seconds becomes 3600, that is 01:00:00.
            	secondsAfterMidnight = secondsAfterMidnight % theNumberOfSecondsInEachDay;
            }
            
            // Convert the normalized value back into an individual hour, minute, second
            int second = secondsAfterMidnight;
            // With the value now in 0..86399, hour is 0..23 and minute and second are 0..59.
            int hour = second / (60 * 60);
            second = second - hour * 60 * 60;
            int minute = second / 60;
            second = second - minute * 60;
            
            return new TimeOfDay(hour, minute, second);
        }
        else if (m_LeftType == AttributeType.DATE)
        {
                /* If the datatype is a simple date, perform the operation using the
                 * simple date class. */
                YearMonthDay lv = (YearMonthDay) params[0];
                Number rv = (Number) params[1];
                 
                int offset = rv.intValue();
                
                YearMonthDay result;
                switch (m_Op)
                {
                    case ADD_DAYS:
                        // This branch returns YearMonthDay.add's result directly. Unlike the
                        // datetime branch, there is no clamp to the earliest or latest value.
                        result = lv.add(Calendar.DATE, offset);
                        break;
                    case ADD_WEEKS:
                        result = lv.add(Calendar.WEEK_OF_YEAR, offset);
                        break;
                    case ADD_MONTHS:
                        result = lv.add(Calendar.MONTH, offset);
                        break;
                    case ADD_YEARS:
                        result = lv.add(Calendar.YEAR, offset);
                        break; 
                    default:
                        throw new IllegalArgumentException("Unknown operator specified "
                                + "for date numeric expression: " + m_Op);
                }
                   return result;
            
        }
        
        // Perform the operation; the datatype is a full datetime.
        Date lv = (Date) params[0];
        Number rv = (Number) params[1];
        
        // Check for earliest or latest values
        if (lv.equals(ExpressionDateTimeConstant.EARLIEST_VALUE) ||
                lv.equals(ExpressionDateTimeConstant.LATEST_VALUE))
        {
            // The earliest and latest values are returned unchanged, so adding to either bound
            // keeps it at that bound.
            return lv;
        }

        // Perform the operation using a calendar in the rulebase time zone
        final TimeZone tz = instance.getEntity().getRulebase().getTimeZone();
        // Fields are added in the rulebase time zone, so day, month and year arithmetic follows
        // that zone's calendar.
        Calendar gc = new GregorianCalendar(tz);
        
        // Extract the number from the right hand side
        int offset = rv.intValue();
        gc.setTime(lv);
        
        int field;
        switch (m_Op)
        {
            case ADD_DAYS:
                field = Calendar.DAY_OF_MONTH;
                break;
            case ADD_WEEKS:
                field = Calendar.DAY_OF_MONTH;
                // Weeks are added as days; for example, 3 weeks adds 21 days.
                offset = offset * 7;
                break;
            case ADD_MONTHS:
                field = Calendar.MONTH;
                break;
            case ADD_YEARS:
                field = Calendar.YEAR;
                break;
            case ADD_HOURS:
                field = Calendar.HOUR_OF_DAY;
                break;
            case ADD_MINUTES:
                field = Calendar.MINUTE;
                break;
            case ADD_SECONDS:
                field = Calendar.SECOND;
                break;
            default:
                throw new IllegalArgumentException("Unknown operator specified "
                        + "for date numeric expression: " + m_Op);
        }
        
        // A failure from Calendar.add is mapped by the offset's sign: a positive offset gives
        // LATEST_VALUE, and a zero or negative offset gives EARLIEST_VALUE.
        try
        {
            gc.add(field, offset);
        }
        catch (IllegalArgumentException ex)
        {
            // If the operation failed, return LATEST on overflow or EARLIEST on underflow
            if (offset > 0)
            {
                return ExpressionDateTimeConstant.LATEST_VALUE;
            }
            else
            {
                return ExpressionDateTimeConstant.EARLIEST_VALUE;
            }
        }
         
        // Check for underflow or overflow from the date representation available
        Date result = gc.getTime();
        // Results at or beyond either bound are replaced by the bound constant itself.
        if (result.equals(ExpressionDateTimeConstant.EARLIEST_VALUE) ||
            result.before(ExpressionDateTimeConstant.EARLIEST_VALUE))
        {
            return ExpressionDateTimeConstant.EARLIEST_VALUE;
        }
        else if (result.equals(ExpressionDateTimeConstant.LATEST_VALUE) ||
                 result.after(ExpressionDateTimeConstant.LATEST_VALUE))
        {
            return ExpressionDateTimeConstant.LATEST_VALUE;
        }

        return result;
    }
    
    @Override
    public byte getValueType()
    {
        return m_LeftType;
    }
    
    @Override
    public String toString()
    {
    	String type;
        switch (m_Op)
        {
            case ADD_DAYS: type = "AddDays"; break;
            case ADD_WEEKS: type = "AddWeeks"; break;
            case ADD_MONTHS: type = "AddMonths"; break;
            case ADD_YEARS: type = "AddYears"; break;
            case ADD_HOURS: type = "AddHours"; break;
            case ADD_MINUTES: type = "AddMinutes"; break;
            case ADD_SECONDS: type = "AddSeconds"; break;
            default: type = "Unknown"; break;
        }
        return "ExpressionDate" + type + " { left = " + m_Left + 
                " ; right = " + m_Right + " }";
    }
    
    private Object readResolve()
            throws ObjectStreamException
    {
        // Deserialized instances are rebuilt through the constructor, which reruns the type checks
        // and recomputes m_LeftType from the left expression.
        return new ExpressionDateNumeric(m_Op, m_Left, m_Right);
    }
}
