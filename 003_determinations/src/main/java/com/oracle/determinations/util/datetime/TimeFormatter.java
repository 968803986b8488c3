package com.oracle.determinations.util.datetime;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 *
 * <p>The <compan_varname>TimeFormatter</compan_varname> class allows formatting
 * and parsing {@link TimeOfDay} instances. The formatting pattern uses the
 * syntax of {@link java.text.SimpleDateFormat}. The
 * default pattern used to format and parse time of day is {@value #DEFAULT_TEMPLATE}.
 * </p>
 */
public final class TimeFormatter implements Serializable {

    /**
     * The default time template used to parse and format time instances.
     * <p>The default time template used in <compan_varname>TimeFormatter</compan_varname> 
     * is "HH:mm:ss"</p>
     */
    public static final String DEFAULT_TEMPLATE="HH:mm:ss";

    /**
     * A {@link TimeFormatter} with the default pattern.
     * <p>The <compan_varname>DEFAULT_FORMATTER</compan_varname> static can be used
     * to parse and format time instance in the default pattern
     * {@link #DEFAULT_TEMPLATE}. The {@link #getPattern()} method will return the
     * default pattern for the {@link #DEFAULT_FORMATTER} instance.</p>
     */
    public static final TimeFormatter DEFAULT_FORMATTER = new TimeFormatter(DEFAULT_TEMPLATE, Locale.US);

        /**
     * A regular expression to validate if time string is RFC 3339 formatted.
     *
     */
    private static Pattern RFC3339_Format = Pattern.compile("^[0-2][0-9]:[0-5][0-9]:[0-5][0-9](\\.[0-9]+)?(Z|[\\-+][0-1][0-9]:[0-5][0-9])?$");

    /**
     * The pattern used by this formatter.
     * <p> The <compan_varname>pattern</compan_varname> holds the local value of
     * the parsing or formatting pattern. The pattern can consist of combinations
     * of specific format templates as listed below:</p>
     * <ul>
     * <li>"HH" - Hours of the day (example: 10).</li>
     * <li>"mm" - Minutes of the day (example: 15).</li>
     * <li>"ss" - Seconds of the day (example: 25).</li>
     * </ul>
     */
    private final String pattern;
	/**
	 * Parsing locale used by this instance of time formatting
	 */
	private final Locale loc;

    /** serialVersionUID */
    private static final long serialVersionUID = -4147214970505786816L;

    /**
     * Neither argument is checked here; a bad pattern only fails on the first format or parse
     * call, as IllegalArgumentException.
     */
    public TimeFormatter(String format, Locale loc) {
		pattern = format;
		this.loc = loc;
	}

    /**
     * This method returns the pattern used by this formatter.
     * @return the pattern used by this formatter
     */
    public String getPattern() {
        return pattern;
    }

    /**
     * Formats time using the pattern specified in this formatter.
     *
     * @param time the time instance to be formatted.
     * @return a string with the formatted result.
     */
    public String format(TimeOfDay time) {
        return format(pattern,loc,time);
    }

    /**
     * Parses time using the pattern specified in this formatter.
     *
     * @param value the time string to be parsed
     * @return a reference to a parsed {@link TimeOfDay} instance.
     */
    public TimeOfDay parse(String value) {
        return parse(pattern,loc,value);
    }

    /**
     * Formats time to a string using the specified pattern.
     *
     * @param pattern the formatting pattern
     * @param loc the locale used for formatting
     * @param time the time value to be formatted
     * @return the formatted time
     */
    public static String format(String pattern, Locale loc, TimeOfDay time) {
        try {
            SimpleDateFormat       f = getFormatter(pattern, loc);
            Calendar               c = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

            // The date is pinned to YearMonthDay.EARLIEST in GMT so only the time fields vary;
            // Calendar months count from 0, hence the minus one.
            c.set(YearMonthDay.EARLIEST.getYear(),YearMonthDay.EARLIEST.getMonth()-1,YearMonthDay.EARLIEST.getDay(), time.getHour(), time.getMinute(), time.getSecond());
            // set() keeps the milliseconds of the current time, which would otherwise show up in
            // patterns that print them.
            c.set(Calendar.MILLISECOND, 0);
            return f.format(c.getTime());
        } catch (RuntimeException ex) {
        	throw new IllegalArgumentException("Can not format value: " +  ex.getMessage());
        }
    }

    /**
     * Parses time from a string using the specified pattern.
     *
     * @param pattern the formatting pattern
     * @param loc the locale used for parsing
     * @param value the time value to be parsed
     * @return the parsed time
     */
    public static TimeOfDay parse(String pattern, Locale loc, String value) {
        try {
            SimpleDateFormat f      = getFormatter(pattern,loc);
            ParsePosition    pos    = new ParsePosition(0);
            // With a ParsePosition, parseObject returns null on failure instead of throwing.
            Object parsedValue      = f.parseObject(value, pos);

            if (parsedValue == null) {
                throw new IllegalArgumentException("Can not parse value '" +
                                                   value + "'. Expected format: " + pattern);
            } else {
                // Parsing stops after the last matched character, so any non-blank remainder is
                // rejected: "10:15:25x" fails, "10:15:25 " passes.
                if (value.substring(pos.getIndex(), value.length()).trim().length() != 0) {
                    // Thrown only to reach the catch below, which reports the same message as
                    // other parse failures.
                    throw new RuntimeException();
                }
                // Fields are read in GMT, matching the formatter's zone, so no offset shifts the
                // hour.
                Calendar               c = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                c.setTime((Date) parsedValue);
                return new TimeOfDay(c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE)
                                    ,c.get(Calendar.SECOND));
            }
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException("Can not parse value '" + value + "'. Expected format: " + pattern);
        }
    }

    public static TimeOfDay parseRFC3339(String value) {
        // The expression checks digit ranges only, so "29:00:00" matches and is handed on to
        // TimeOfDay.parse.
        if (!RFC3339_Format.matcher(value).find()) {
            throw new IllegalArgumentException("Value is not an RFC 3339 time value");
        }

        // Fraction and offset are dropped, not applied: "10:15:25.5+02:00" becomes "10:15:25".
        String trunc = truncateTime(value);
        return TimeOfDay.parse(trunc);
    }

    /**
     * Returns a formatter with an internal pattern as specified and assigned to
     * the <compan_varname>pattern</compan_varname> argument. The method returns
     * a formatter configured not to leniently parse sub units. The time zone
     * of the returned instance is set explicitly to
     * <compan_varname>GMT</compan_varname>.
     *
     * @param pattern a formatting pattern as specified in the
     *                {@link java.text.SimpleDateFormat} documentation
     * @param loc the locale used for parsing and formatting
     * @return a {@link java.text.SimpleDateFormat} instance
     */
    private static SimpleDateFormat getFormatter(String pattern,Locale loc) {
        SimpleDateFormat f = new SimpleDateFormat(pattern,loc);
        // Strict parsing rejects values such as "25:00:00" instead of rolling them into the next
        // day.
        f.setLenient(false);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }

    /**
     * Returns the leading part of a time value that is as long as
     * {@link #DEFAULT_TEMPLATE}.
     * @param timeValue the time value to truncate
     * @return the truncated value, or null if the value is null or too short
     */
    public static String truncateTime(String timeValue) {
        // Keeps the first eight characters, the length of "HH:mm:ss"; null or shorter input yields
        // null.
        if ((timeValue != null) && (timeValue.length() >= DEFAULT_TEMPLATE.length())) {
            return timeValue.substring(0, DEFAULT_TEMPLATE.length());
        }

        return null;
    }
}
