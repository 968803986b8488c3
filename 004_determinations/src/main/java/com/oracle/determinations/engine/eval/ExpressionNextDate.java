package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.ObjectStreamException;
import java.util.Date;

/**
 * A next date expression returns the first date after a given reference
 * date that falls on a given day and month. The base date expression holds
 * the reference base date. The next date expression takes two
 * expressions for its day and month values.
 *
 */
public final class ExpressionNextDate extends NonConditionalSimpleExpression {

    /**
     * Creates a new ExpressionNextDate with the three sub-expressions. The base date
     * expression must evaluate to a {@link YearMonthDay date} (or a date-time), while the day and month
     * parameters must evaluate to numbers.
     *
     * @param baseDateExpression the reference date
     * @param dayExpression the day of month of the result
     * @param monthExpression the month of the result
     */
    public ExpressionNextDate(Expression baseDateExpression, Expression dayExpression, Expression monthExpression) {
        // The base must match mask 0x50, and day and month must match mask 0xc, as the error
        // messages state.
        super(baseDateExpression, dayExpression, monthExpression);

        if ((baseDateExpression.getValueType() & 0x50) == 0)
            throw new IllegalArgumentException("Next date expression needs a date as its first parameter, got " +
                                               AttributeType.toString(baseDateExpression.getValueType()));

        if ((dayExpression.getValueType() & 0xc) == 0)
            throw new IllegalArgumentException("Next date expression needs a number as its day parameter, got " +
                                               AttributeType.toString(dayExpression.getValueType()));

        if ((monthExpression.getValueType() & 0xc) == 0)
            throw new IllegalArgumentException("Next date expression needs a number as its month parameter, got " +
                                               AttributeType.toString(monthExpression.getValueType()));


        // Only a base of exactly type 64 is converted from a Date using the rulebase's time zone.
        // Any other accepted type is cast straight to YearMonthDay.
        implicitCast = baseDateExpression.getValueType() == 64;
    }

    @Override
    public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params) {
        final Object datev  = params[0];
        final Object dayv   = params[1];
        final Object monthv = params[2];

        YearMonthDay refYmd = this.implicitCast ?
                              YearMonthDay.fromDate((Date) datev, instance.getEntity().getRulebase().getTimeZone()) :
                              (YearMonthDay) datev;

        // intValue truncates, so a day of 5.9 is used as 5.
        int refMonth = ((Number) monthv).intValue();
        int refDay = ((Number) dayv).intValue();

        int[] components = refYmd.getYearMonthDay();
        int year = components[0];
        int month = components[1];
        int day = components[2];

        int yearsAdded = 0;

        // A base on or after the target day and month in its own year moves on a year, so the
        // result falls strictly after the base. A base of 10 March with target 5 March gives 5
        // March of the next year. A base of exactly 5 March also moves on.
        if (month > refMonth)
            yearsAdded = 1;
        else if (month == refMonth && day >= refDay)
            yearsAdded = 1;

        // if it's 29th of February, if baseDate is not yet leap or adding years to baseDate does not
        // yield a leap year, add some years
        if (refDay == 29 && refMonth == 2)
            yearsAdded += YearMonthDay.yearsToNextLeapYear(year + yearsAdded);

        if (yearsAdded > 0)
            refYmd = refYmd.add(1, yearsAdded);

        // Only the year is taken from the shifted base. Month and day are always the requested
        // ones.
        return new YearMonthDay(refYmd.getYear(), refMonth, refDay);
    }

    @Override
    public byte getValueType() {
        return 16;
    }

    @Override
    public String toString() {
        return "ExpressionNextDate { BaseDate = " + m_SubExpressions[0] +
                                 " ; day = " + m_SubExpressions[1] +
                                 " ; month = " + m_SubExpressions[2] + " }";
    }

    // ======================================================================
    // Private Members
    // ======================================================================

    private Object readResolve() throws ObjectStreamException {
        // Rebuilding through the constructor re-runs the type checks and recomputes implicitCast.
        return new ExpressionNextDate(m_SubExpressions[0], m_SubExpressions[1], m_SubExpressions[2]);
    }

    private final boolean implicitCast;
}
