/*
 * Stores a calendar date as a single int day number and converts to and from year, month and day
 * with integer formulas, so ordering, equality, hashing and day differences are plain integer
 * operations. Valid dates run from 1-1-1 to 9999-9-9. The two bounds are the shared EARLIEST and
 * LATEST instances, which act as saturating ends: add returns them unchanged, and results past
 * either end clamp to them. Dates can be built from yyyy-MM-dd strings, from Date values read in a
 * time zone, from day numbers and from year/month/day triples. readResolve keeps the bound
 * instances unique after deserialization.
 */
package com.oracle.determinations.util.datetime;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Immutable class for holding a single date (year, month, day)
 * Equality between YearMonthDay objects only occurs when YearMonthDay objects 
 * are constructed with identical values. When converting between Date and 
 * YearMonthDay objects, there are timezone issues, which affect how temporal
 * values relative to the transition to daylight saving time are retrieved.
 * Transition dates in a given locale have a non-existent hour and an
 * ambiguous hour when attempting to correlate Date objects in one locale with
 * YearMonthDay objects in another locale.
 *      
 *
 */
public final class YearMonthDay implements 
        Comparable <YearMonthDay>, Serializable {

    /**
     * Index 0 is padding, so a month number 1 to 12 indexes the table directly. The February entry
     * is never read, because daysInMonth answers month 2 by the leap-year rule before it reaches
     * the table.
     */
    private static final int[] nMonthDays = {0, 31, 29, 31, 30, 31, 
                                             30, 31, 31, 30, 31, 30, 31};

    // Julian date which referencing Gregorian 1-1-1
    private static final int EARLIEST_JULIAN    = calculateJulianDay(1, 1, 1);

    // Julian date which referencing Gregorian 9999-9-9
    private static final int LATEST_JULIAN      = calculateJulianDay(9999, 9, 9);

    /**
     * These must come after EARLIEST_JULIAN and LATEST_JULIAN, because static initializers run in
     * textual order and both constructions read those values. They use the unchecked path, since
     * the checked one builds its error message from these very constants.
     */
    public static final YearMonthDay EARLIEST = new YearMonthDay(EARLIEST_JULIAN, false);
    public static final YearMonthDay LATEST   = new YearMonthDay(LATEST_JULIAN, false);

    /** serialVersionUID */
    private static final long serialVersionUID = 7561319957302809863L;

    public static YearMonthDay fromGMTDate(Date d) {
        return fromDate(d, TimeZone.getTimeZone("GMT"));
    }
    
    public static YearMonthDay fromLocalDate(Date d) {
        return fromDate(d, TimeZone.getDefault());
    }

    /**
     * Calendar.MONTH counts from 0, hence the +1. The resulting day depends on tz: one Date
     * instant can fall on different days in GMT and in the default zone.
     */
    public static YearMonthDay fromDate(Date d, TimeZone tz) {
        Calendar c = new GregorianCalendar(tz);
        c.setLenient(false);
        c.setTime(d);
        return new YearMonthDay(c.get(Calendar.YEAR),c.get(Calendar.MONTH) + 1,c.get(Calendar.DATE));
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////////////////////
    /**
     * This <compan_varname>m_Date</compan_varname> holds the Julian
     * date which represents the object value.
     */
    private final int m_Date;
    
    ////////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////////
    private YearMonthDay(int date, boolean checked) {
        // Callers outside construction of the bound constants pass checked=true, so a day number
        // outside the supported range raises InvalidYearMonthDayException instead of producing an
        // out-of-range date.
        if (checked && date < YearMonthDay.EARLIEST_JULIAN) {
            throw new InvalidYearMonthDayException("<date before " + EARLIEST.toString() + ">");
        }
        if (checked && date > YearMonthDay.LATEST_JULIAN) {
            throw new InvalidYearMonthDayException("<date after " + LATEST.toString() + ">");
        }
        
        m_Date = date;
    }
    
    public YearMonthDay(int year, int month, int day) {
        // Validation must come first, because the day-number formula accepts any integers; month
        // 13, for example, would silently yield a real day number.
        validateYearMonthDay(year,month,day);
        m_Date = calculateJulianDay(year,month,day);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Public methods
    ////////////////////////////////////////////////////////////////////////////
    public boolean before(YearMonthDay b) {
        // Day numbers rise by exactly one per day, so comparing the integers gives chronological
        // order. The same holds for after and compareTo.
        return m_Date < b.m_Date;
    }
    
    public boolean after(YearMonthDay b) {
        return m_Date > b.m_Date;
    }
    
    public boolean equals(Object ob) {
        if (ob instanceof YearMonthDay) {
            YearMonthDay b = (YearMonthDay) ob;
            return m_Date == b.m_Date;
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Using the day number keeps hashCode consistent with equals, since equal dates share one
        // value.
        return m_Date;
    }

    public int compareTo(YearMonthDay b) {
        return Integer.compare(m_Date, b.m_Date);
    }
    
    public int dayDelta(YearMonthDay b) {
        // The result is positive when this date is later. For example, the first of March minus 28
        // February in a leap year gives 2, because the difference counts the 29th.
        return m_Date - b.m_Date;
    }

    /**
     * Getter for the year, month, and day values represented by this object.
     *
     * @return a three element array, the first being the year, the second being
     * the month and the last being the day.
     */
    public int[] getYearMonthDay() {
        return julianDayToGregorian(m_Date);
    }

    /**
     * Getter for the year value represented by this object.
     *
     * @return an integer which represents the year value of this object.
     */
    public int getYear(){
        // Each getter repeats the full conversion; getYearMonthDay returns all three parts from a
        // single pass.
        int[] greg = julianDayToGregorian(m_Date);
        return greg[0];
    }

    /**
     * Getter for the month value represented by this object.
     *
     * @return an integer which represents the month value of this object.
     */
    public int getMonth(){
        int[] greg = julianDayToGregorian(m_Date);
        return greg[1];
    }

    /**
     * Getter for the day value represented by this object.
     *
     * @return an integer which represents the day value of this object.
     */
    public int getDay(){
        int[] greg = julianDayToGregorian(m_Date);
        return greg[2];
    }

    public String toString() {
        int[] gregDateArray = julianDayToGregorian(m_Date);
        StringBuilder buff = new StringBuilder(10);
        // The year is zero-padded to four digits and month and day to two, so year 5, month 3, day
        // 7 prints as 0005-03-07.
        if (gregDateArray[0] < 10) {
            buff.append("000");
        } else if (gregDateArray[0] < 100) {
            buff.append("00");
        } else if (gregDateArray[0] < 1000) {
            buff.append('0');
        }
        buff.append(gregDateArray[0]);
        buff.append('-');
        if (gregDateArray[1] < 10) buff.append('0');
        buff.append(gregDateArray[1]);
        buff.append('-');
        if (gregDateArray[2] < 10) buff.append('0');
        buff.append(gregDateArray[2]);

        return buff.toString();
    }

    public static YearMonthDay fromString(String str) 
            throws IllegalArgumentException {
        
        // Only the shape yyyy-MM-dd is checked here. A value such as 2023-02-30 passes this test
        // and is then rejected by the validating constructor.
        if (str.length() == 10 &&
            Character.isDigit(str.charAt(0)) &&
            Character.isDigit(str.charAt(1)) &&
            Character.isDigit(str.charAt(2)) &&
            Character.isDigit(str.charAt(3)) &&
            str.charAt(4) == '-'             &&
            Character.isDigit(str.charAt(5)) &&
            Character.isDigit(str.charAt(6)) &&
            str.charAt(7) == '-'             &&
            Character.isDigit(str.charAt(8)) &&
            Character.isDigit(str.charAt(9))) {
            
            int year = 1000 * (str.charAt(0) - '0') +
                        100 * (str.charAt(1) - '0') +
                         10 * (str.charAt(2) - '0') +
                              (str.charAt(3) - '0');
            int month = 10 * (str.charAt(5) - '0') +
                             (str.charAt(6) - '0');
            int day   = 10 * (str.charAt(8) - '0') +
                             (str.charAt(9) - '0');
            return new YearMonthDay(year, month, day);
        }
        throw new IllegalArgumentException("Unable to parse year, month and day");
    }
    
    public java.util.Date toGMTDate() {
        return getGMTCalendar().getTime();
    }

    public Calendar getGMTCalendar() {
        int[] greg = julianDayToGregorian(m_Date);
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        // A new GregorianCalendar starts at the current instant, and set(y, m, d) leaves the time
        // fields alone, so hour, minute, second and millisecond are zeroed explicitly to get
        // midnight GMT.
        cal.setLenient(false);
        // month in Calendar is counted from 0
        cal.set(greg[0], greg[1] - 1, greg[2]);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        
        return cal;
    }
   
    public YearMonthDay add(int step, int amount) 
            throws IllegalArgumentException {
        
        // The bounds absorb every step: adding any amount to EARLIEST or LATEST returns the same
        // bound.
        if (m_Date == EARLIEST.m_Date || m_Date == LATEST.m_Date) {
                return this;
        }
        
        if (step == Calendar.YEAR) {
            // Amounts this large must leave the range whatever the start date, so the bound is
            // returned without conversion.
            if (amount >= 9999) {
                return LATEST;
            } else if (amount <= -9999) {
                return EARLIEST;
            } else {
                int[] greg = julianDayToGregorian(m_Date);
                greg[0]+=amount;
                // Only 29 February can exceed its month after a year change. For example, adding 1
                // year to 29 February 2024 gives 28 February 2025.
                if (greg[2] > daysInMonth(greg[0], greg[1])) {
                    greg[2]--;
                }
                return clampResult(greg[0], greg[1], greg[2]);
            }
        }
        else if (step == Calendar.MONTH) {
            if (amount >= 119988) { // 9999 * 12
                return LATEST;
            } else if (amount <= -119988) {
                return EARLIEST;
            } else {
                int[] greg = julianDayToGregorian(m_Date);
                greg[1]+=amount;
                // These loops carry overflow into the year. For example, month 11 plus 3 becomes
                // 14 and then month 2 of the next year; month 2 minus 5 becomes -3 and then month
                // 9 of the previous year.
                while (greg[1] < 1)  {greg[1]+=12; greg[0]--;}
                while (greg[1] > 12) {greg[1]-=12; greg[0]++;}

                // The day is shortened to fit the target month, so 31 January plus one month gives
                // 28 or 29 February.
                while (greg[2] > daysInMonth(greg[0],greg[1])) {
                    greg[2]--;
                }
                return clampResult(greg[0], greg[1], greg[2]);
            }
        }
        else if (step == Calendar.DATE) {
        	// Capping the amount at the range width also keeps m_Date + amount far from int
        	// overflow.
        	int maxDays = LATEST_JULIAN - EARLIEST_JULIAN;
            if (amount >= maxDays) {
                return LATEST;
            } else if (amount <= -maxDays) {
                return EARLIEST;
            } else {
                return clampResult(m_Date + amount);
            }
        }
        else if (step == Calendar.WEEK_OF_YEAR) {
        	// The +1 lets a final partial week still reach the bounds through clampResult, and it
        	// keeps amount * 7 within int.
        	int maxWeeks = (LATEST_JULIAN - EARLIEST_JULIAN) / 7 + 1;
            if (amount > maxWeeks) {
                return LATEST;
            } else if (amount < -maxWeeks) {
                return EARLIEST;
            } else {
                return clampResult(m_Date + amount *7);
            }
        }
        else {
            throw new IllegalArgumentException("Unknown date step");
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Utility methods
    ////////////////////////////////////////////////////////////////////////////
    public static YearMonthDay clampResult(int date) {
        // The inclusive comparisons return the shared bound instances for exact boundary values as
        // well as for values past them.
        if (date <= EARLIEST_JULIAN) {
            return EARLIEST;
        } else if (date >= LATEST_JULIAN) {
            return LATEST;
        } else {
            return new YearMonthDay(date, true);
        }
    }
    
    public static YearMonthDay clampResult (int y, int m, int d) {
        // The check compares year, then month, then day, so exactly 1-1-1 and 9999-9-9 map to the
        // shared bounds.
        if (y < 1 || (y == 1 && m < 1) || (y == 1 && m == 1 && d <= 1)) {
            return EARLIEST;
        } else if (y > 9999 || (y == 9999 && m > 9) || (y == 9999 && m == 9 
                   && d >= 9)) {
            return LATEST;
        } else {
            return new YearMonthDay(y, m, d);
        }
    }
    
    public int getDateValue() {
    	return m_Date;
    }
    
    public static YearMonthDay fromValue(int dateValue){
    	// Boundary day numbers return the shared constants. Any other value goes through the
    	// checked constructor, which rejects values out of range.
    	if(dateValue == YearMonthDay.EARLIEST.m_Date){
    		return EARLIEST;
    	}else if(dateValue == YearMonthDay.LATEST.m_Date){
    		return LATEST;
    	} 
    	return new YearMonthDay(dateValue, true);
    }
    
    public static YearMonthDay fromYMD(int years, int months, int days){
    	if(years == 9999 && months == 9 && days == 9){
    		return LATEST;
    	}
    	if(years == 1 && months == 1 && days == 1){
    		return EARLIEST;
    	}
    	return new YearMonthDay(years, months, days);
    }
    
    /**
     * This is the Gregorian leap rule: 1900 has 28 days in February, 2000 and 2024 have 29. Months
     * outside 1 to 12 throw.
     */
    public static int daysInMonth (int year, int month) {
        if (month < 1 || month > 12) {
            throw new IllegalArgumentException("Invalid month");
        }
        
        if (month != 2) {
            return nMonthDays[month];
        } else if (year % 4 == 0) {
            if (year % 100 == 0) {
                if (year % 400 == 0) {
                    return 29;
                } else {
                    return 28;
                }
            } else {
                return 29;
            }
        } else {
            return 28;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Implementation
    ////////////////////////////////////////////////////////////////////////////
    private static int calculateJulianDay (int[] gregorianDate) {
        return calculateJulianDay(gregorianDate[0], gregorianDate[1], gregorianDate[2]);
    }
    
    
    private static int calculateJulianDay (int in_y, int in_m, int in_d) {
        // The integer divisions truncate toward zero, which the formula relies on for the (in_m -
        // 14) / 12 terms (-1 for January and February, 0 otherwise). For example, 2000-1-1 gives
        // 2451545.
        return (1461 * ( in_y + 4800 + (in_m - 14) / 12)) / 4 +
                (367 * ( in_m - 2 - 12 * ((in_m - 14) / 12) ) ) / 12 -
                (3 * ((in_y + 4900 + (in_m - 14) / 12) / 100)) / 4 + in_d - 32075;
    }
    
    private static int[] julianDayToGregorian (int in_jd) {
        int[] result = new int[3];

        int i, j, k, l=in_jd, n;

        // This inverts calculateJulianDay; for example, 2451545 comes back as [2000, 1, 1]. For
        // day numbers in the supported range, every intermediate product stays within int.
        l = l + 68569;
        n = 4 * l / 146097;
        l = l - (146097 * n + 3) / 4;
        i = 4000 * (l + 1) / 1461001;
        l = l - 1461 * i / 4 + 31;
        j = 80 * l / 2447;
        k = l - 2447 * j / 80;
        l = j / 11;
        j = j + 2 - 12 * l;
        i = 100 * (n - 49) + i + l;

        result[0] = i;
        result[1] = j;
        result[2] = k;
        return result;
    }
    
    private static void validateYearMonthDay (int year, int month, int day)
            throws IllegalArgumentException {
        if (!isValid(year, month, day)) {
            throw new InvalidYearMonthDayException(year,month,day);
        }
    }

    /**
     * Returns the shared constants in place of a deserialized copy, so bound values remain the
     * same objects as EARLIEST and LATEST.
     */
    private Object readResolve()
        throws java.io.ObjectStreamException
    {
        if (m_Date == EARLIEST.m_Date) {
            return EARLIEST;
        } else if (m_Date == LATEST.m_Date) {
            return LATEST;
        } else {
            return this;
        }
    }

    public static boolean isValid(int in_nYear, int in_nMonth, int in_nDay) {
        // The month is checked first because daysInMonth throws for months outside 1 to 12. The
        // year range is checked afterwards; daysInMonth handles any integer year.
        if ((in_nMonth < 1) || (in_nMonth > 12)) {
            return false;
        } else if ((in_nDay < 1) || (in_nDay > daysInMonth(in_nYear,in_nMonth))) {
            return false;
        } else if ( in_nYear < 1 || in_nYear > 9999) {
            return false;
        } else if ( (in_nYear == 9999 && in_nMonth > 9) ||
                    (in_nYear == 9999 && in_nMonth == 9 && in_nDay > 9)) {
            return false;
        } else {
            return true;
        }
    }
}
