package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.ObjectStreamException;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A next day of week expression returns a date equal to or after a given reference
 * date of a specified day of week. The base date expression holds the reference base date that
 * we will apply day (of week) expressions on. The next day of week expression takes two
 * expressions for date and day of week values.
 *
 */
public final class ExpressionNextDoW extends NonConditionalSimpleBinaryExpression {
    /**
     * Creates a new ExpressionNextDoW with the two sub-expressions. The base date
     * expression must evaluate to a {@link YearMonthDay date} (or a date-time), while the day parameter
     * should be evaluated to a string with one of the following values (not necessarily capitalized):
     * <blockquote>
     *         [<i>"Sunday" | "Monday" | "Tuesday" | "Wednesday" | "Thursday" | "Friday" | "Saturday"</i>]
     * </blockquote>
     *
     * @param subExpression expression that returns the reference date
     * @param dayExpression expression that returns the target day of week (i.e. next day of week will be &gt;= date)
     */
    public ExpressionNextDoW(Expression subExpression, Expression dayExpression) {
        // Only types are validated here. An unrecognised day name is caught by reverseLookup
        // during evaluation.
        super(subExpression, dayExpression);

        byte type = subExpression.getValueType();
        // Only type 64 is converted from a Date through the rulebase's time zone. Other accepted
        // types are cast directly.
        implicitCast = type == AttributeType.DATETIME;

        if ((type & AttributeType.DATE_OR_DATETIME) == 0)
            throw new IllegalArgumentException("Cannot perform next day of week expression on expression with type " +
                                               AttributeType.toString(type));

        type = dayExpression.getValueType();
        if ((type & AttributeType.TEXT) == 0)
            throw new IllegalArgumentException("Cannot decipher day of week operator " + dayExpression);
    }

    @Override
    public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params) {
        YearMonthDay lv = this.implicitCast ?
                  YearMonthDay.fromDate((Date) params[0], instance.getEntity().getRulebase().getTimeZone()) :
                  (YearMonthDay) params[0];

        final Object rv = params[1];

        Calendar gc = lv.getGMTCalendar();
        int currentDayOfWeek = gc.get (Calendar.DAY_OF_WEEK);
        int targetDayOfWeek  = reverseLookup ((String) rv);

        // both values are in [1..7]; a negative difference wraps
        // into the following week
        int diff = targetDayOfWeek - currentDayOfWeek;
        // For example, base Wednesday (4) with target Monday (2) gives -2, which wraps to 5. A
        // matching day gives 0, so the base date itself is returned.
        if (diff < 0)
            diff += 7;

        return lv.add (Calendar.DAY_OF_MONTH, diff);
    }


    /**
     * Names come from Locale.US, so matching does not depend on the default locale. The loop
     * starts at Calendar.SUNDAY because getWeekdays leaves index 0 empty. Case is ignored, so
     * "monday" matches.
     */
    private static int reverseLookup (String name) {
        final String[] days = DATE_FORMAT_SYMBOLS.getWeekdays();
        for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; ++i)
            if (name.equalsIgnoreCase (days[i]))
                return i;

        throw new IllegalArgumentException ("Cannot translate day of week into numeric value: " + name);
    }

    @Override
    public byte getValueType() {
        return AttributeType.DATE;
    }

    @Override
    public String toString() {
        return "ExpressionNextDoW { date = " + m_Left +
                                 " ; day of week = " + m_Right + " }";
    }

    // ======================================================================
    // Private Members
    // ======================================================================

    private Object readResolve() throws ObjectStreamException {
        // Rebuilding through the constructor re-runs the type checks and recomputes implicitCast.
        return new ExpressionNextDoW (m_Left, m_Right);
    }


    private static final DateFormatSymbols DATE_FORMAT_SYMBOLS;

    private final boolean implicitCast;

    static {
        DATE_FORMAT_SYMBOLS = new DateFormatSymbols(Locale.US);
    }

}
