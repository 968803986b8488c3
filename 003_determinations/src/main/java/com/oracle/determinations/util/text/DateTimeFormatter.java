/*
 * Formats Date values with SimpleDateFormat templates in a chosen zone, and parses four text forms
 * with regular expressions instead. Each parse method matches the whole text and checks which
 * offset its form allows, then passes the groups to one of two toDate methods: the three-argument
 * one applies an offset found in the text, and the four-argument one builds the instant of the
 * local fields in a zone. That builder checks the time fields, then the calendar date in strict
 * GMT, then rebuilds the fields in the target zone to catch skipped local times.
 */
package com.oracle.determinations.util.text;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats and parses date-time values ({@link Date} instants) as local times of a time zone.
 * <ul>
 * <li>default form "yyyy-MM-dd HH:mm:ss", e.g. "2020-03-07 10:15:00"</li>
 * <li>ISO form "yyyy-MM-dd'T'HH:mm:ss", e.g. "2020-03-07T10:15:00"; parsing accepts a fraction of
 * a second (".5"), kept to the millisecond</li>
 * <li>ISO GMT form, the ISO form in GMT with a trailing 'Z', e.g. "2020-03-07T10:15:00Z"</li>
 * <li>RFC 3339 form, the ISO form with a required offset, 'Z' or "+hh:mm"/"-hh:mm"</li>
 * </ul>
 * Dates use the java.util Gregorian calendar, as Calendar and Date do elsewhere. A well-formed
 * local date and time that the time zone skips (a daylight saving gap) throws
 * {@link DateNotInTimeZoneException}; any other bad text throws IllegalArgumentException.
 */
public final class DateTimeFormatter {

    /**
     * An RFC 3339 date-time: date, 'T' (or 't'), time with an optional fraction of a second, and
     * an offset 'Z' (or 'z') or "+hh:mm"/"-hh:mm".
     */
    public static final Pattern RFC3339_DATETIME_PATTERN = Pattern.compile(
            "^(\\d{4})-(\\d{2})-(\\d{2})[Tt](\\d{2}):(\\d{2}):(\\d{2})(\\.\\d+)?([Zz]|[+-]\\d{2}:\\d{2})$");

    private static final String DEFAULT_TEMPLATE = "yyyy-MM-dd HH:mm:ss";
    private static final String ISO_TEMPLATE = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String ISO_GMT_TEMPLATE = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Used with matches(), so the whole text must fit; no fraction or offset is allowed.
     */
    private static final Pattern DEFAULT_FORMAT = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2}) (\\d{2}):(\\d{2}):(\\d{2})");
    /** Groups as in RFC3339_DATETIME_PATTERN; the offset (group 8) is optional. */
    private static final Pattern ISO_FORMAT = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(\\.\\d+)?(Z|[+-]\\d{2}:\\d{2})?");

    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    private DateTimeFormatter() {
    }

    /**
     * Formats with a {@link SimpleDateFormat} pattern, in the given zone and locale.
     */
    public static String format(String pattern, TimeZone timeZone, Locale locale, Date date) {
        // A new formatter on each call, since a SimpleDateFormat keeps mutable state and is not
        // thread-safe.
        SimpleDateFormat f = new SimpleDateFormat(pattern, locale);
        f.setTimeZone(timeZone);
        return f.format(date);
    }

    public static String formatDefault(TimeZone timeZone, Date date) {
        return format(DEFAULT_TEMPLATE, timeZone, Locale.US, date);
    }

    public static String formatISO(TimeZone timeZone, Date date) {
        return format(ISO_TEMPLATE, timeZone, Locale.US, date);
    }

    public static String formatISOGMT(Date date) {
        return format(ISO_GMT_TEMPLATE, GMT, Locale.US, date);
    }

    /**
     * Reads the default form as a local time of the zone.
     */
    public static Date parseDefault(TimeZone timeZone, String text) {
        Matcher m = match(DEFAULT_FORMAT, text, DEFAULT_TEMPLATE);
        return toDate(timeZone, m, 0, text);
    }

    /**
     * Reads the ISO form without an offset as a local time of the zone.
     */
    public static Date parseISO(TimeZone timeZone, String text) {
        Matcher m = match(ISO_FORMAT, text, ISO_TEMPLATE);
        // Group 8 is optional in ISO_FORMAT, so text such as ...T10:15:00Z matches and must be
        // refused here.
        if (m.group(8) != null) {
            throw new IllegalArgumentException("Can not parse date-time '" + text + "': a time zone offset is not expected");
        }
        return toDate(timeZone, m, millis(m.group(7)), text);
    }

    /**
     * Reads the ISO form with the trailing 'Z' as a GMT time.
     */
    public static Date parseISOGMT(String text) {
        Matcher m = match(ISO_FORMAT, text, ISO_GMT_TEMPLATE);
        // Only an uppercase Z passes; +00:00 is refused even though it names GMT.
        if (!"Z".equals(m.group(8))) {
            throw new IllegalArgumentException("Can not parse date-time '" + text + "'. Expected format: " + ISO_GMT_TEMPLATE);
        }
        return toDate(GMT, m, millis(m.group(7)), text);
    }

    /**
     * Reads the ISO form: with an offset ('Z' or "+hh:mm") the text names its own instant,
     * without one it is a local time of the given zone.
     */
    public static Date parseWithTimezone(TimeZone timeZone, String text) {
        Matcher m = match(ISO_FORMAT, text, ISO_TEMPLATE);
        // Example: ...T10:15:00+02:00 becomes 08:15 GMT whatever the zone, while ...T10:15:00 is
        // read in the zone.
        return toDate(timeZone, m, text);
    }

    /**
     * Reads an RFC 3339 date-time, which must carry its offset.
     */
    public static Date parseRFC3339DateTime(String text) {
        Matcher m = match(RFC3339_DATETIME_PATTERN, text, "RFC 3339 date-time");
        // The pattern makes group 8 mandatory, so the offset branch of toDate always runs.
        return toDate(GMT, m, text);
    }

    private static Matcher match(Pattern pattern, String text, String expected) {
        Matcher m = pattern.matcher(text);
        if (!m.matches()) {
            throw new IllegalArgumentException("Can not parse date-time '" + text + "'. Expected format: " + expected);
        }
        return m;
    }

    /**
     * Milliseconds of a fraction such as ".5" (500) or ".123456" (123); none gives 0.
     */
    private static int millis(String fraction) {
        if (fraction == null) {
            return 0;
        }
        // Pads with zeros and keeps three digits: .5 gives 500, .05 gives 050 which is 50, and
        // .123456 gives 123, the rest dropped rather than rounded.
        String digits = (fraction.substring(1) + "00").substring(0, 3);
        return Integer.parseInt(digits);
    }

    /**
     * Uses the text's offset (group 8) when it has one, otherwise the zone.
     */
    private static Date toDate(TimeZone timeZone, Matcher m, String text) {
        String offset = m.group(8);
        if (offset == null) {
            return toDate(timeZone, m, millis(m.group(7)), text);
        }
        Date gmt = toDate(GMT, m, millis(m.group(7)), text);
        // Case-insensitive because RFC 3339 text may end in a lowercase z.
        if (offset.equalsIgnoreCase("Z")) {
            return gmt;
        }
        int hours = Integer.parseInt(offset.substring(1, 3));
        int minutes = Integer.parseInt(offset.substring(4, 6));
        // The patterns check only for digits, so +24:00 or +05:60 is refused here.
        if (hours > 23 || minutes > 59) {
            throw new IllegalArgumentException("Can not parse date-time '" + text + "': invalid offset " + offset);
        }
        long offsetMillis = (hours * 60L + minutes) * 60000L * (offset.charAt(0) == '-' ? -1 : 1);
        // Local time minus offset gives GMT: for 10:00-05:30 the offset is -19800000 ms and the
        // result is 15:30 GMT.
        return new Date(gmt.getTime() - offsetMillis);
    }

    /**
     * Builds the instant of the matched local fields (groups 1 to 6) in the zone.
     */
    private static Date toDate(TimeZone timeZone, Matcher m, int millis, String text) {
        int year = Integer.parseInt(m.group(1));
        int month = Integer.parseInt(m.group(2));
        int day = Integer.parseInt(m.group(3));
        int hour = Integer.parseInt(m.group(4));
        int minute = Integer.parseInt(m.group(5));
        int second = Integer.parseInt(m.group(6));
        // Bounded first because the lenient calendar below would roll 24:00 into the next day, and
        // the read-back check would then wrongly report a skipped time. A second of 60 is refused
        // too.
        if (hour > 23 || minute > 59 || second > 59) {
            throw new IllegalArgumentException("Can not parse date-time '" + text + "': invalid time");
        }

        // A strict calendar in GMT, which has no gaps, rejects dates that do not exist at all,
        // such as February 30.
        GregorianCalendar check = new GregorianCalendar(GMT, Locale.US);
        // Drops the current time the calendar starts with, so no time of day takes part in the
        // check.
        check.clear();
        check.setLenient(false);
        check.set(year, month - 1, day);
        try {
            // Computing the time makes the non-lenient calendar check its fields; month 13 or day
            // 00 fail here as well.
            check.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Can not parse date-time '" + text + "': invalid date", e);
        }

        GregorianCalendar c = new GregorianCalendar(timeZone, Locale.US);
        // Cleared so only the fields set below decide the instant.
        c.clear();
        c.set(year, month - 1, day, hour, minute, second);
        c.set(Calendar.MILLISECOND, millis);
        Date result = c.getTime();
        // The lenient calendar moves a skipped local time forward; it then reads back differently.
        if (c.get(Calendar.YEAR) != year || c.get(Calendar.MONTH) != month - 1 || c.get(Calendar.DAY_OF_MONTH) != day
                || c.get(Calendar.HOUR_OF_DAY) != hour || c.get(Calendar.MINUTE) != minute) {
            // In a zone that jumps from 02:00 to 03:00, 02:30 reads back as 03:30 and ends here; a
            // time repeated when clocks go back reads back unchanged and is accepted.
            throw new DateNotInTimeZoneException("Date-time '" + text + "' does not exist in time zone '" + timeZone.getID() + "'");
        }
        return result;
    }
}
