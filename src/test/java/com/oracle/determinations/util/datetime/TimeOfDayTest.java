/*
 * Checks TimeOfDay parsing, printing and ordering, and ISO date formatting and parsing in
 * YearMonthDayFormatter, including the inputs each rejects.
 */
package com.oracle.determinations.util.datetime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TimeOfDayTest {

    @Test
    void parsesAndWritesZeroPaddedTimes() {
        TimeOfDay time = TimeOfDay.parse("9:05:07");
        assertEquals("09:05:07", time.toString());
        // 9:05:07 gives 9*3600 + 5*60 + 7 = 32707 seconds after midnight.
        assertEquals(9 * 3600 + 5 * 60 + 7, time.getSecondsAfterMidnight());
        // Parsing the printed text gives an equal value, so toString and parse round-trip.
        assertEquals(time, TimeOfDay.parse(time.toString()));
        // What RFC 3339 time text becomes once TimeFormatter has cut the fraction and offset.
        assertEquals(new TimeOfDay(10, 15, 25), TimeFormatter.parseRFC3339("10:15:25.5+02:00"));
        // A time with a fourth argument of 1 orders after the same second without it.
        assertTrue(new TimeOfDay(23, 59, 59).compareTo(new TimeOfDay(23, 59, 59, 1)) < 0);
    }

    @Test
    void rejectsOutOfRangeAndMalformedTimes() {
        // Hours run 0 to 23 and minutes 0 to 59; a time lacking its seconds part is also rejected.
        assertThrows(IllegalArgumentException.class, () -> TimeOfDay.parse("24:00:00"));
        assertThrows(IllegalArgumentException.class, () -> TimeOfDay.parse("10:60:00"));
        assertThrows(IllegalArgumentException.class, () -> TimeOfDay.parse("10:15"));
        // A fourth field of 1000 is out of range.
        assertThrows(IllegalArgumentException.class, () -> new TimeOfDay(10, 0, 0, 1000));
    }

    @Test
    void formatsAndParsesIsoDates() {
        YearMonthDayFormatter iso = YearMonthDayFormatter.ISO_FORMATTER;
        // Year 5 is zero-padded to four digits.
        assertEquals("0005-03-07", iso.format(new YearMonthDay(5, 3, 7)));
        // truncateDate keeps only the date part of a timestamp for the ISO parser.
        assertEquals(new YearMonthDay(2024, 2, 29), iso.parse(YearMonthDayFormatter.truncateDate("2024-02-29T10:00:00Z")));
        // It gives null when month and day are not two digits.
        assertNull(YearMonthDayFormatter.truncateDate("2024-2-9"));
        // 2023 is not a leap year, so this well-shaped text fails as an invalid date, a different
        // exception from the misshaped text below.
        assertThrows(InvalidYearMonthDayException.class, () -> iso.parse("2023-02-29"));
        assertThrows(IllegalArgumentException.class, () -> iso.parse("2023-2-28"));
    }
}
