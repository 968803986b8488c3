/*
 * Subclass of IllegalArgumentException, so code catching that also catches skipped local times,
 * while other code can catch this apart.
 */
package com.oracle.determinations.util.text;

/**
 * Thrown when a local date and time does not exist in a time zone, for example a time skipped
 * when clocks go forward for daylight saving.
 */
public class DateNotInTimeZoneException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public DateNotInTimeZoneException(String message) {
        super(message);
    }
}
