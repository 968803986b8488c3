/*
 * Checks date attribute input against an optional earliest and latest YearMonthDay, where a null
 * bound means no limit on that side. Integer-only and regular-expression rules do not apply to
 * dates, so those getters return false and null. Instances are serializable, and equals and
 * hashCode compare both bounds.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.ValidationException;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.Serializable;
import java.util.Objects;

final class DateAttributeRestrictions implements AttributeValueRestrictions, Serializable {

    private final YearMonthDay m_MinValue;
    private final YearMonthDay m_MaxValue;

    public DateAttributeRestrictions(YearMonthDay minValue, YearMonthDay maxValue) {
        m_MinValue = minValue;
        m_MaxValue = maxValue;
    }

    @Override
    public void doCheckInputValidation(final String attrName, final Object value) throws ValidationException {
        // The value must be a YearMonthDay; any other type fails here with a ClassCastException
        // before any bound is checked.
        YearMonthDay date = (YearMonthDay) value;
        // The maximum is checked before the minimum, so if a configured minimum were later than
        // the maximum, a date breaking both limits reports the maximum message.
        if (m_MaxValue != null && date.after(m_MaxValue)) {
            throw new ValidationException("The value for attribute '" + attrName + "' can not be later than "
                    + m_MaxValue.toString());
        }

        if (m_MinValue != null && date.before(m_MinValue)) {
            throw new ValidationException("The value for attribute '" + attrName + "' can not be earlier than "
                    + m_MinValue.toString());
        }
    }

    @Override
    public Object getMinValue() {
        return m_MinValue;
    }

    @Override
    public Object getMaxValue() {
        return m_MaxValue;
    }

    @Override
    public boolean isIntegerOnly() {
        return false;
    }

    @Override
    public String getRegExp() {
        return null;
    }

    private static final long serialVersionUID = 9122280436567903761L;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DateAttributeRestrictions that = (DateAttributeRestrictions) o;

        // A null bound equals only a null bound, so a restriction without a maximum never equals
        // one that has a maximum.
        if (m_MaxValue == null ? that.m_MaxValue != null : !m_MaxValue.equals(that.m_MaxValue)) return false;
        return m_MinValue != null ? m_MinValue.equals(that.m_MinValue) : that.m_MinValue == null;
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null bound, so two restrictions with both bounds null
        // hash to 0, consistent with equals treating them as equal.
        return 31 * Objects.hashCode(m_MinValue) + Objects.hashCode(m_MaxValue);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DateAttributeRestrictions {");
        sb.append(" minValue = ").append(m_MinValue);
        sb.append(", maxValue = ").append(m_MaxValue);
        sb.append(" }");
        return sb.toString();
    }
}
