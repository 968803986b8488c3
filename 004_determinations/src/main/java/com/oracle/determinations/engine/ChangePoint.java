package com.oracle.determinations.engine;

import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.Serializable;

/**
 * Immutable pair of a start date and a value. The date is never null; the value may be.
 */
public final class ChangePoint implements Serializable {
  private final YearMonthDay m_Date;
  private final Object m_Value;

  /**
   * Captures a point in time at which the value of a variable changes.
   *
   * @param date YearMonthDay at which the value of a variable changes
   * @param v Value of the variable starting at the date (via YearMonthDay)
   * @throws NullPointerException if "date" is null
   */
  public ChangePoint(YearMonthDay date, Object v) {
    // Rejecting a null date lets equals and hashCode use m_Date without null guards.
    if (date == null)
      throw new NullPointerException("Change point date cannot be null");

    m_Date = date;
    m_Value = v;
  }


  /**
   * Gets the YearMonthDay at which the value of a variable changes
   *
   * @return the YearMonthDay at which the value of a variable changes
   */
  public YearMonthDay getDate() {
    return m_Date;
  }

  /**
   * Gets the value starting at the date
   *
   * @return the value starting at the YearMonthDay
   */
  public Object getValue() {
    return m_Value;
  }

  /**
   * Build a String representation of this class by concatenating the value with '@'
   * and the YearMonthDay object
   *
   * @return String with a representation of this class
   */
  public String toString() {
    // The value is printed first, e.g. "5@" followed by the date; a null value prints as "null".
    return new StringBuffer().append(m_Value).append('@').append(m_Date).toString();
  }

  /**
   * Compares this object to the specified object.  The result is true if and
   * only if the argument is a ChangePoint object that represents the same
   * YearMonthDay and value.
   *
   * @param obj The object to compare this ChangePoint against
   * @return "true" if this ChangePoint has the same YearMonthDay object and the same value
   * as the argument; "false" otherwise.
   */
  public boolean equals(Object obj) {
    if (obj instanceof ChangePoint) {
      ChangePoint other = (ChangePoint) obj;
      // A null value equals only another null value.
      if (m_Value == null) {
        if (other.m_Value != null)
          return false;
      } else if (!m_Value.equals(other.m_Value))
        return false;

      return m_Date.equals(other.m_Date);
    }
    return false;
  }

  public int hashCode() {
      // A null value adds 0. Equal points have equal dates and values, so their hashes match.
      return m_Date.hashCode() + (m_Value!=null?m_Value.hashCode():0);
  }
  
  private static final long serialVersionUID = 8013304356694712753L;
}
