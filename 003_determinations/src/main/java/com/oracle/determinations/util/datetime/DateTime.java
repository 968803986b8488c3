/*
 * Pairs a YearMonthDay with a TimeOfDay as an immutable, serialisable value. The constructor
 * throws NullPointerException if either part is null. equals and hashCode are not overridden, so
 * two instances compare by identity.
 */
package com.oracle.determinations.util.datetime;

import java.io.Serializable;

/**
 * Immutable date and time of day without a time zone, such as a SQL TIMESTAMP value.
 */
public final class DateTime implements Serializable {

    private static final long serialVersionUID = 1L;

    private final YearMonthDay date;
    private final TimeOfDay time;

    public DateTime(YearMonthDay date, TimeOfDay time) {
        if (date == null || time == null) {
            throw new NullPointerException("A date-time needs a date and a time");
        }
        this.date = date;
        this.time = time;
    }

    public YearMonthDay getDate() {
        return this.date;
    }

    public TimeOfDay getTime() {
        return this.time;
    }
}
