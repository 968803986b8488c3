package com.oracle.determinations.engine;

import static com.oracle.determinations.engine.AttributeType.BOOLEAN;
import static com.oracle.determinations.engine.AttributeType.CURRENCY;
import static com.oracle.determinations.engine.AttributeType.DATE;
import static com.oracle.determinations.engine.AttributeType.DATETIME;
import static com.oracle.determinations.engine.AttributeType.NUMBER;
import static com.oracle.determinations.engine.AttributeType.TIME_OF_DAY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The session formatter with the formats of the test model's rulebase.fmtr.
 */
class DefaultFormatterTest {

    private final Formatter fmt = new Session(HouseholdRulebase.load()).getFormatter();

    // 2024-03-07 14:05 UTC, the rulebase time zone
    private final Date dateTime = new Date(1709820300000L);

    @Test
    void formatsEveryValueTypeWithTheConfiguredFormats() {
        assertEquals("No", fmt.format(BOOLEAN, Boolean.FALSE, null, null));
        assertEquals("Unknown", fmt.format(NUMBER, null, null, null));
        assertEquals("Uncertain", fmt.format(DATE, Uncertain.INSTANCE, null, null));
        assertEquals("1,234.5", fmt.format(NUMBER, 1234.5, null, null));
        assertEquals("$1,234.50", fmt.format(CURRENCY, 1234.5, null, null));
        assertEquals("07/03/2024", fmt.format(DATE, new YearMonthDay(2024, 3, 7), null, null));
        assertEquals("07/03/2024 14:05", fmt.format(DATETIME, dateTime, null, null));
        assertEquals("09:30", fmt.format(TIME_OF_DAY, new TimeOfDay(9, 30, 0), null, null));
    }

    @Test
    void parsesTheInputFormatsAndRejectsOtherText() {
        assertEquals(Boolean.TRUE, fmt.parse(BOOLEAN, "yes", null));
        // the second configured grouping separator is a space
        assertEquals(1234567.25, fmt.parse(NUMBER, "1 234 567.25", null));
        assertEquals(12.5, fmt.parse(CURRENCY, "$12.50", null));
        assertEquals(new YearMonthDay(2024, 3, 7), fmt.parse(DATE, "7/3/2024", null));
        assertEquals(dateTime, fmt.parse(DATETIME, "2024-03-07 14:05:00", null));
        assertEquals(new TimeOfDay(21, 15, 0), fmt.parse(TIME_OF_DAY, "9:15 PM", null));
        assertNull(fmt.parse(NUMBER, "Unknown", null));
        assertThrows(IllegalArgumentException.class, () -> fmt.parse(NUMBER, "12abc", null));
        assertThrows(IllegalArgumentException.class, () -> fmt.parse(DATE, "31/2/2024", null));
    }
}
