/*
 * Converts YearMonthDay and DateTime into java.sql Date and Timestamp by way of java.time, then
 * sets them on a prepared statement at the given parameter index.
 */
package com.oracle.determinations.util.sql;

import com.oracle.determinations.util.datetime.DateTime;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Binds the determinations date types to statement parameters as SQL DATE and TIMESTAMP values.
 */
public final class SQLUtil
{
    private SQLUtil()
    {
        // static methods only
    }

    public static void setDate(PreparedStatement ps, int index, YearMonthDay date) throws SQLException
    {
        // Date.valueOf reads the LocalDate in the JVM's default time zone; LocalDate.of throws
        // DateTimeException for fields out of range, such as month 13.
        ps.setDate(index, Date.valueOf(LocalDate.of(date.getYear(), date.getMonth(), date.getDay())));
    }

    public static void setDateTime(PreparedStatement ps, int index, DateTime dateTime) throws SQLException
    {
        YearMonthDay date = dateTime.getDate();
        TimeOfDay time = dateTime.getTime();
        // LocalDateTime takes nanoseconds, so milliseconds are scaled: 250 ms becomes 250000000.
        // Timestamp.valueOf also uses the default time zone.
        ps.setTimestamp(index, Timestamp.valueOf(LocalDateTime.of(date.getYear(), date.getMonth(), date.getDay(),
                time.getHour(), time.getMinute(), time.getSecond(), time.getMillisecond() * 1000000)));
    }
}
