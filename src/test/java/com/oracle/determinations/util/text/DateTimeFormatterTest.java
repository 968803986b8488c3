/*
 * Checks conversions between Date instants and local date-time text in a given time zone, using
 * ISO, default and custom patterns, and checks that text with an explicit offset overrides the
 * zone. A local time that falls in a daylight-saving gap gets its own DateNotInTimeZoneException.
 * That exception is kept apart from the plain IllegalArgumentException thrown for an impossible
 * calendar date or for text whose offset form does not suit the method.
 */
package com.oracle.determinations.util.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class DateTimeFormatterTest {

    private static final TimeZone NEW_YORK = TimeZone.getTimeZone("America/New_York");
    private static final TimeZone SYDNEY = TimeZone.getTimeZone("Australia/Sydney");

    @Test
    void readsAndWritesLocalTimesOfAZone() {
        Date date = DateTimeFormatter.parseISO(SYDNEY, "2021-01-15T09:30:00");
        // Sydney is on daylight saving time (UTC+11) in January.
        assertEquals("2021-01-14T22:30:00Z", DateTimeFormatter.formatISOGMT(date));
        assertEquals("2021-01-15T09:30:00", DateTimeFormatter.formatISO(SYDNEY, date));
        // The same instant in New York, which is UTC-5 in January, is 22:30 minus five hours, so
        // 17:30.
        assertEquals("2021-01-14 17:30:00", DateTimeFormatter.formatDefault(NEW_YORK, date));
        // Parsing that default-format text in the same zone returns the identical instant, so
        // formatting and parsing undo each other.
        assertEquals(date, DateTimeFormatter.parseDefault(NEW_YORK, "2021-01-14 17:30:00"));
        assertEquals(date, DateTimeFormatter.parseISOGMT("2021-01-14T22:30:00Z"));
        // The XXX pattern letter prints the zone offset, here +11:00 for Sydney in summer.
        assertEquals("2021-01-15T09:30:00+11:00",
            DateTimeFormatter.format("yyyy-MM-dd'T'HH:mm:ssXXX", SYDNEY, Locale.US, date));
    }

    @Test
    void textWithAnOffsetNamesItsOwnInstant() {
        Date expected = DateTimeFormatter.parseISOGMT("2021-06-01T08:00:00Z");
        // The +02:00 in the text overrides the Sydney zone: 10:00 minus two hours is 08:00 UTC.
        assertEquals(expected, DateTimeFormatter.parseWithTimezone(SYDNEY, "2021-06-01T10:00:00+02:00"));
        // 04:00 at -04:00 is 08:00 UTC, and the milliseconds part is accepted.
        assertEquals(expected, DateTimeFormatter.parseRFC3339DateTime("2021-06-01T04:00:00.000-04:00"));
        // Without an offset the zone given decides: New York is UTC-4 in June.
        assertEquals(expected, DateTimeFormatter.parseWithTimezone(NEW_YORK, "2021-06-01T04:00:00"));
        // The RFC 3339 parser rejects text with no offset instead of assuming a zone.
        assertThrows(IllegalArgumentException.class, () -> DateTimeFormatter.parseRFC3339DateTime("2021-06-01T04:00:00"));
        assertTrue(DateTimeFormatter.RFC3339_DATETIME_PATTERN.matcher("2021-06-01T04:00:00Z").matches());
        // The pattern requires the T separator between date and time; a space does not match.
        assertFalse(DateTimeFormatter.RFC3339_DATETIME_PATTERN.matcher("2021-06-01 04:00:00Z").matches());
    }

    @Test
    void aSkippedLocalTimeIsNotInTheZone() {
        // Clocks in New York went from 02:00 to 03:00 on 14 March 2021.
        assertThrows(DateNotInTimeZoneException.class, () -> DateTimeFormatter.parseISO(NEW_YORK, "2021-03-14T02:30:00"));
        assertThrows(DateNotInTimeZoneException.class, () -> DateTimeFormatter.parseDefault(NEW_YORK, "2021-03-14 02:30:00"));
        // 03:30 comes after the jump, so it exists and is UTC-4: 03:30 plus four hours gives 07:30
        // UTC.
        assertEquals("2021-03-14T07:30:00Z",
            DateTimeFormatter.formatISOGMT(DateTimeFormatter.parseISO(NEW_YORK, "2021-03-14T03:30:00")));

        IllegalArgumentException badDate = assertThrows(IllegalArgumentException.class,
            () -> DateTimeFormatter.parseISO(NEW_YORK, "2021-02-30T10:00:00"));
        // An impossible calendar date fails with the general exception, not the time-zone
        // subclass, so callers can tell the two cases apart.
        assertFalse(badDate instanceof DateNotInTimeZoneException);
        // parseISO with a zone accepts local text only and rejects a trailing Z, while parseISOGMT
        // requires the Z.
        assertThrows(IllegalArgumentException.class, () -> DateTimeFormatter.parseISO(NEW_YORK, "2021-03-01T10:00:00Z"));
        assertThrows(IllegalArgumentException.class, () -> DateTimeFormatter.parseISOGMT("2021-03-01T10:00:00"));
    }
}
