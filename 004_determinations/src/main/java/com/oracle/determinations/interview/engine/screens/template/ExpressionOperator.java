/*
 * Type-safe set of ten fixed operator constants, each wrapping the text that toString returns and
 * that fromString maps back to the same shared instance. Because the constructor is private, these
 * constants are the only instances, so callers can compare operators with ==.
 */
package com.oracle.determinations.interview.engine.screens.template;

public class ExpressionOperator {

    public static final ExpressionOperator EQUALS = new ExpressionOperator("==");
    public static final ExpressionOperator NOT_EQUALS = new ExpressionOperator("!=");
    public static final ExpressionOperator IN = new ExpressionOperator("In");
    public static final ExpressionOperator NOT_IN = new ExpressionOperator("NotIn");
    public static final ExpressionOperator ALWAYS = new ExpressionOperator("Always");
    public static final ExpressionOperator NEVER = new ExpressionOperator("Never");
    public static final ExpressionOperator CONTROL_OPTIONAL = new ExpressionOperator("ControlOptional");
    public static final ExpressionOperator CONTROL_NOT_OPTIONAL = new ExpressionOperator("ControlNotOptional");
    public static final ExpressionOperator RELEVANT = new ExpressionOperator("Relevant");
    public static final ExpressionOperator NOT_RELEVANT = new ExpressionOperator("NotRelevant");

    private final String text;

    private ExpressionOperator(String text)
    {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Tests the value against each constant's text in declaration order and returns the first
     * match. EQUALS through ALWAYS match ignoring case, so "in" gives IN, while NEVER through
     * NOT_RELEVANT need exact case, so "never" is rejected. A null value throws
     * NullPointerException at the first comparison, and unmatched text throws
     * IllegalArgumentException.
     */
    public static ExpressionOperator fromString(String value) {
        if(value.equalsIgnoreCase(ExpressionOperator.EQUALS.toString()))
            return EQUALS;
        if(value.equalsIgnoreCase(ExpressionOperator.NOT_EQUALS.toString()))
            return NOT_EQUALS;
        if(value.equalsIgnoreCase(ExpressionOperator.IN.toString()))
            return IN;
        if(value.equalsIgnoreCase(ExpressionOperator.NOT_IN.toString()))
            return NOT_IN;
        if(value.equalsIgnoreCase(ExpressionOperator.ALWAYS.toString()))
            return ALWAYS;
        if(value.equals(ExpressionOperator.NEVER.toString()))
            return NEVER;
        if(value.equals(ExpressionOperator.CONTROL_OPTIONAL.toString()))
            return CONTROL_OPTIONAL;
        if(value.equals(ExpressionOperator.CONTROL_NOT_OPTIONAL.toString()))
            return CONTROL_NOT_OPTIONAL;
        if(value.equals(ExpressionOperator.RELEVANT.toString()))
            return RELEVANT;
        if(value.equals(ExpressionOperator.NOT_RELEVANT.toString()))
            return NOT_RELEVANT;

        throw new IllegalArgumentException("Can not convert value: " + value);
    }
}
