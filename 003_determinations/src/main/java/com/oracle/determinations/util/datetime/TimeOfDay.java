/*
 * Immutable time of day, validated once in the four-argument constructor, which every other path,
 * parse included, goes through. Ordering, equality and hashing all reduce a value to milliseconds
 * after midnight, so they agree with one another. toString writes only hours, minutes and seconds,
 * so the milliseconds are lost in a text round trip.
 */
package com.oracle.determinations.util.datetime;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Immutable time of day (hour, minute, second and millisecond), without a date or time zone.
 * Values order from 00:00:00 to 23:59:59.999.
 */
public final class TimeOfDay implements Comparable<TimeOfDay>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * matches() needs the whole string, so "9:05:00" passes while "09:05" and "09:05:00.5" fail;
     * the ranges are left to the constructor.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("(\\d{1,2}):(\\d{2}):(\\d{2})");

    private final int hour;
    private final int minute;
    private final int second;
    private final int millisecond;

    public TimeOfDay(int hour, int minute, int second) {
        this(hour, minute, second, 0);
    }

    /**
     * Throws IllegalArgumentException unless hour is 0-23, minute and second 0-59 and
     * millisecond 0-999.
     */
    public TimeOfDay(int hour, int minute, int second, int millisecond) {
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59 || second < 0 || second > 59
                || millisecond < 0 || millisecond > 999) {
            throw new IllegalArgumentException("Invalid time of day: " + hour + ":" + minute + ":" + second + "." + millisecond);
        }
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.millisecond = millisecond;
    }

    /**
     * Reads "HH:mm:ss" (the hour may have one digit), the form toString writes. Anything else,
     * including an out-of-range field such as "24:00:00", throws IllegalArgumentException.
     */
    public static TimeOfDay parse(String value) {
        Matcher m = TIME_PATTERN.matcher(value);
        if (!m.matches()) {
            throw new IllegalArgumentException("Can not parse time of day '" + value + "'. Expected format: HH:mm:ss");
        }
        // \d matches only ASCII digits, so parseInt cannot fail on these groups; "24:00:00" fits
        // the pattern and is refused by the constructor.
        return new TimeOfDay(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
    }

    public int getHour() {
        return this.hour;
    }

    public int getMinute() {
        return this.minute;
    }

    public int getSecond() {
        return this.second;
    }

    public int getMillisecond() {
        return this.millisecond;
    }

    /**
     * Whole seconds since midnight; the milliseconds are left out.
     */
    public int getSecondsAfterMidnight() {
        return this.hour * 3600 + this.minute * 60 + this.second;
    }

    private int getMillisecondsAfterMidnight() {
        // The largest value, 23:59:59.999, gives 86,399,999, well within int range.
        return getSecondsAfterMidnight() * 1000 + this.millisecond;
    }

    @Override
    public int compareTo(TimeOfDay other) {
        return Integer.compare(getMillisecondsAfterMidnight(), other.getMillisecondsAfterMidnight());
    }

    @Override
    public boolean equals(Object obj) {
        // Equality holds exactly when compareTo would return 0.
        return obj instanceof TimeOfDay && ((TimeOfDay) obj).getMillisecondsAfterMidnight() == getMillisecondsAfterMidnight();
    }

    @Override
    public int hashCode() {
        // Distinct times have distinct millisecond counts, so unequal values never share a hash
        // code.
        return getMillisecondsAfterMidnight();
    }

    /**
     * Always "HH:mm:ss" with zero padding, e.g. 9:05:00 gives "09:05:00"; the milliseconds are not
     * written.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(8);
        appendTwoDigits(sb, this.hour).append(':');
        appendTwoDigits(sb, this.minute).append(':');
        return appendTwoDigits(sb, this.second).toString();
    }

    private static StringBuilder appendTwoDigits(StringBuilder sb, int value) {
        // Every field is at most 59, so padding one-digit values always yields exactly two digits.
        if (value < 10) {
            sb.append('0');
        }
        return sb.append(value);
    }
}
