/*
 * IllegalArgumentException subtype for a bad date, built from a free message or from the year,
 * month and day as given; a catch of IllegalArgumentException also catches it.
 */
package com.oracle.determinations.util.datetime;

/**
 * Thrown for a year, month and day that do not make a supported date.
 */
public class InvalidYearMonthDayException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public InvalidYearMonthDayException(String message) {
        super(message);
    }

    /**
     * The message names the date as given, e.g. "Invalid date: year 2023, month 2, day 29".
     */
    public InvalidYearMonthDayException(int year, int month, int day) {
        super("Invalid date: year " + year + ", month " + month + ", day " + day);
    }
}
