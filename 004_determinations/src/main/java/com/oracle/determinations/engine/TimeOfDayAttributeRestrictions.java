/*
 * Enforces optional inclusive lower and upper bounds on TIME_OF_DAY attribute values, where a null
 * bound means no limit on that side. The maximum is checked before the minimum, and each failure
 * throws a ValidationException naming the attribute and the bound. There is no regular expression
 * and no integer-only rule. Equality and hash code cover both bounds.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.ValidationException;
import com.oracle.determinations.util.datetime.TimeOfDay;

import java.io.Serializable;
import java.util.Objects;

final class TimeOfDayAttributeRestrictions implements
                                           AttributeValueRestrictions,
                                           Serializable {

  private final TimeOfDay m_MinValue;
  private final TimeOfDay m_MaxValue;

  private static final long serialVersionUID = 6789111479059497382L;

  public TimeOfDayAttributeRestrictions(TimeOfDay minValue, TimeOfDay maxValue) {
    this.m_MinValue = minValue;
    this.m_MaxValue = maxValue;
  }

  public void doCheckInputValidation(String attrName, Object value) throws ValidationException {

    // A value that is not a TimeOfDay raises ClassCastException here.
    TimeOfDay theTimeOfDay = (TimeOfDay) (value);

    // The maximum is inclusive: with a maximum of 17:00 the value 17:00 compares equal and passes,
    // while 17:30 makes the comparison negative and throws.
    if (m_MaxValue != null &&
        m_MaxValue.compareTo(theTimeOfDay) < 0) {
      throw new ValidationException("The time of day for attribute '" +
                                    attrName + "' can not be later than " + m_MaxValue.toString());
    }

    // Because the maximum is checked first, a value outside both bounds is reported against the
    // maximum.
    if (m_MinValue != null &&
        m_MinValue.compareTo(theTimeOfDay) > 0) {
      throw new ValidationException("The time of day for attribute '" +
                                    attrName + "' can not be earlier than " +
                                    m_MinValue.toString());
    }
  }

  public Object getMinValue() {
    return m_MinValue;
  }

  public Object getMaxValue() {
    return m_MaxValue;
  }

  public boolean isIntegerOnly() {
    return false;
  }

  public String getRegExp() {
    return null;
  }


  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final TimeOfDayAttributeRestrictions that =
      (TimeOfDayAttributeRestrictions)o;
    if (m_MaxValue == null ? that.m_MaxValue != null : 
        !m_MaxValue.equals(that.m_MaxValue)) return false;
    return (m_MinValue == null ? that.m_MinValue == null : 
            m_MinValue.equals(that.m_MinValue));
  }

  public int hashCode() {
    // Multiplying the minimum's hash by 31 means swapped bounds usually hash differently, and a
    // null bound contributes 0.
    return 31 * Objects.hashCode(m_MinValue) + Objects.hashCode(m_MaxValue);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("TimeOfDayAttributeRestrictions { minValue = ").append(m_MinValue);
    sb.append(", maxValue = ").append(m_MaxValue);
    sb.append(" }");
    return sb.toString();
  }
}
