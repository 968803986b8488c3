/*
 * Converts the three byte outcome styles to and from their text names. DecisionReportConfig calls
 * toString just to reject invalid style codes, since any unmatched value throws
 * IllegalArgumentException in either direction.
 */
package com.oracle.determinations.assess.data;

/**
 * Outcome Style.
 *
 */
public final class OutcomeStyle
{
    /**
     * Only 0, 1 and 2 are valid codes. Any other byte fails in toString.
     */
    public static final byte VALUE_ONLY = 0;
    public static final byte DECISION_REPORT = 1;
    public static final byte BASE_ATTRIBUTES = 2;

    private static final String VALUE_ONLY_TEXT = "value-only";
    private static final String DECISION_REPORT_TEXT = "decision-report";
    private static final String BASE_ATTRS_TEXT = "base-attributes";

    private OutcomeStyle()
    {
        // prevent instantiation
    }

    /**
     * For example, 1 gives "decision-report", while 7 throws IllegalArgumentException.
     */
    public static String toString(byte outcomeStyle)
    {
        switch (outcomeStyle)
        {
            case VALUE_ONLY:
                return VALUE_ONLY_TEXT;
            case DECISION_REPORT:
                return DECISION_REPORT_TEXT;
            case BASE_ATTRIBUTES:
                return BASE_ATTRS_TEXT;
            default:
                throw new IllegalArgumentException("Unknown outcome style: " + outcomeStyle);
        }
    }

    /**
     * Matching is exact and case-sensitive, so "Value-Only" throws. A null argument throws
     * NullPointerException from the String switch. For each valid code b, fromString(toString(b))
     * returns b.
     */
    public static byte fromString(String outcomeTypeString)
    {
        switch (outcomeTypeString)
        {
            case VALUE_ONLY_TEXT:
                return VALUE_ONLY;
            case DECISION_REPORT_TEXT:
                return DECISION_REPORT;
            case BASE_ATTRS_TEXT:
                return BASE_ATTRIBUTES;
            default:
                throw new IllegalArgumentException("Unknown outcome style text: " + outcomeTypeString);
        }
    }
}
