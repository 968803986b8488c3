/*
 * Single shared formatter that delegates both ways to YearMonthDay, formatting with its toString
 * and parsing with its fromString. The constructor is private, so other code uses ISO_FORMATTER.
 */
package com.oracle.determinations.util.datetime;

import java.io.Serializable;

/**
 * Formats and parses {@link YearMonthDay} values in the ISO form "yyyy-MM-dd".
 */
public final class YearMonthDayFormatter implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String ISO_TEMPLATE = "yyyy-MM-dd";

    /**
     * The formatter for "yyyy-MM-dd", e.g. "2020-03-07".
     */
    public static final YearMonthDayFormatter ISO_FORMATTER = new YearMonthDayFormatter();

    private YearMonthDayFormatter() {
    }

    public String format(YearMonthDay date) {
        return date.toString();
    }

    /**
     * Reads exactly "yyyy-MM-dd"; other text, or an impossible date such as "2023-02-29",
     * throws IllegalArgumentException.
     */
    public YearMonthDay parse(String value) {
        return YearMonthDay.fromString(value);
    }

    /**
     * Returns the leading part of a date value that is as long as "yyyy-MM-dd", so
     * "2020-03-07T10:00:00Z" gives "2020-03-07".
     *
     * @return the truncated value, or null if the value is null or too short
     */
    public static String truncateDate(String dateValue) {
        // The template is 10 characters long: a value of exactly 10 comes back whole, and 9 or
        // fewer gives null. The kept prefix is not checked to be a date.
        if (dateValue != null && dateValue.length() >= ISO_TEMPLATE.length()) {
            return dateValue.substring(0, ISO_TEMPLATE.length());
        }
        return null;
    }
}
