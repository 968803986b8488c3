/*
 * Closed pair of constants, If and Unless, whose text round-trips through toString and fromString;
 * the private constructor keeps these two the only instances.
 */
package com.oracle.determinations.interview.engine.screens.template;

public final class ExpressionType
{

    public static final ExpressionType IF = new ExpressionType("If");

    public static final ExpressionType UNLESS = new ExpressionType("Unless");

    private String type;

    private ExpressionType(String type)
    {
        this.type = type;
    }

    @Override
    public String toString()
    {
        return type;
    }

    /**
     * Lower-cases both sides before comparing, so "IF" or "unless" are accepted; any other text
     * throws IllegalArgumentException.
     */
    public static ExpressionType fromString(String type)
    {
        if (type.toLowerCase().equals(IF.toString().toLowerCase()))
        {
            return IF;
        }
        if (type.toLowerCase().equals(UNLESS.toString().toLowerCase()))
        {
            return UNLESS;
        }
            
        else
        {
            throw new IllegalArgumentException("Unknown type: " + type);
        }

    }

}
