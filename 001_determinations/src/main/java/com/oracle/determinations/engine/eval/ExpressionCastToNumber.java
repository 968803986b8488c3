package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.util.DoubleUtil;

/**
 * Represents a numeric expression that consists of converting the value of a
 * text expression to a numeric value.
 */
public final class ExpressionCastToNumber
        extends NonConditionalSimpleUnaryExpression
{
    /**
     * Creates a new instance.
     *
     * @param subExpression         The expression to cast to a number.
     * @throws IllegalArgumentException Thrown if the expression is not text.
     */
    public ExpressionCastToNumber(Expression subExpression)
    {
        super(subExpression);

        // Fail if the sub expression is not text
        if (((subExpression.getValueType() & AttributeType.TEXT) == 0))
        {
            throw new IllegalArgumentException("Cannot cast non-text values "
                    + "to numbers: " + subExpression.toString());
        }
    }

    /**
     * Attempts to parse the given string as a finite number value.
     *
     * @param string The string to be converted to a java.lang.Double instance.
     * @return Returns a java.lang.Double object representing the given string
     * if the string is finite, Uncertain.INSTANCE otherwise.
     * @implNote Finite numbers will not be infinities or "not a number" values.
     */
    static Object parseFiniteNumber(final String string)
    {
        try
        {
            // Double.valueOf also accepts forms such as "1e3" and surrounding whitespace. A null
            // string throws NullPointerException, which is caught below like a
            // NumberFormatException and yields Uncertain.
            final double v = Double.valueOf(string);
            // "NaN" and "Infinity" parse successfully but are rejected here, so they also give
            // Uncertain.
            if (DoubleUtil.isFinite(v))
            {
                return v;
            }
        }
        catch (final Exception e)
        {
            // Not a parsable number; treated as uncertain below
        }
        return Uncertain.INSTANCE;
    }


    @Override
    public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params)
    {
        return parseFiniteNumber((String) params[0]);
    }

    @Override
    public byte getValueType()
    {
        return AttributeType.NUMBER;
    }

    @Override
    public String toString()
    {
        return "ExpressionCastToNumber {}";
    }
}
