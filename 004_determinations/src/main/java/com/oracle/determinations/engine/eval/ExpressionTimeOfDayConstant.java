/*
 * Supplies a fixed time-of-day value, either a TimeOfDay or a TemporalValue, as the result of
 * every slice evaluation regardless of instance, dates or parameters, and reports TIME_OF_DAY as
 * its type.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * Constant Time of Day expression.
 */
public final class ExpressionTimeOfDayConstant extends SimpleExpression {
    /**
     * Never null: the two object constructors reject null, and the int constructor always creates
     * a new TimeOfDay.
     */
    private final Object m_Value;

    public ExpressionTimeOfDayConstant(int hour, int minute, int second) {
        // Any validation of hour, minute and second is left to TimeOfDay.
        this.m_Value = new TimeOfDay(hour, minute, second);
    }

    /**
     * @param v
     *            constant TimeOfDay value
     * @throws NullPointerException
     *            if value is <code>null</code>
     */
    public ExpressionTimeOfDayConstant(final TimeOfDay v) {
        if (v == null) {
            throw new NullPointerException("Constant time of day expression should not be null.");
        }
        m_Value = v;
    }

    public ExpressionTimeOfDayConstant(final TemporalValue v) {
        if (v == null) {
            throw new NullPointerException("Constant time of day expression should not be null");
        }
        m_Value = v;
    }

    @Override
    public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate, Object[] params,
            Relevance[] result) {
        return m_Value;
    }

    @Override
    public byte getValueType() {
        return AttributeType.TIME_OF_DAY;
    }

    @Override
    public String toString() {
        return "ExpressionTimeOfDayConstant { value = " + m_Value + " }";
    }
}
