package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.TemporalOrderingException;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.text.DateTimeFormatter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 Immutable class for representing the value of a time-variable attribute.
 <p>
 A temporal value consists of a sequence of dates in ascending order and
 associated attribute values. The values for any period are the value
 specified for the most recently preceding change, or the default value
 if the period starts before the first change.
 */
public final
class TemporalValue implements Serializable
  {
  /**
   Returns the numeric value as a double.
   @param value The numeric value to convert. May be {@code null}.
   @return The numeric value encoded as a double, or 0 if {@code value}
   is not a number.
   */
  public static double numericValue(final Object value)
    {
    // Any non-Number, including null and Uncertain.INSTANCE, maps to 0, so callers cannot tell a
    // missing value from a real zero here.
    if (value instanceof Number)
      return ((Number)value).doubleValue();
    else
      return 0;
    }

  /**
   Returns {@code true} if the two values are equal. Temporal values are considered equal
   if the values for corresponding change points are equal.
   @param value1 The first value to compare. May be {@code null}.
   @param value2 The second value to compare. May be {@code null}.
   @return {@code true} if the two values are equal.
   */
  public static boolean isEqual(final Object value1, final Object value2)
    {
    // Null stands for an unknown value. Two unknowns count as equal, so createAndMerge drops a
    // change from unknown to unknown.
    if (value1 == null && value2 == null)
      {
      // both values are unknown.
      return true;
      }
    if (value1 != null && value2 != null)
      {
      // Both values are known, so compare them
      return value1.equals(value2);
      }

    // Only one of them is known. They must be different
    return false;
    }

  /**
   Creates a new temporal value from a list of change points. Change points whose
   value equals the value before them, or whose date is not after the date of the
   previous kept change point, are removed from {@code changes}. If the final change
   list is empty, then the base value is returned and no instance of TemporalValue
   is actually created.
   @param baseValue The initial value.
   @param changes The change points in ascending date order. May contain duplicates,
   which are removed. May be {@code null}.
   @return A temporal value with the specified base value and change points,
   or just {@code baseValue} if {@code changes} is effectively empty.
   */
  public static Object createAndMerge(final Object baseValue,
                                      final List<ChangePoint> changes)
    {
    // A null list means no changes, and the base value is returned as is, not wrapped.
    if (changes == null)
      return baseValue;

    // The caller's list is edited in place. idx advances only on a kept point, because remove
    // shifts the next point into the same slot.
    int idx = 0;
    Object lastValue = baseValue;
    YearMonthDay lastTime = null;
    while (idx < changes.size())
      {
      final ChangePoint p = changes.get(idx);

      // The value test runs before the date test. With base 1 and changes (d5, 2), (d3, 2), (d9,
      // 3), where d3 is before d5, the result keeps d5 and d9. The d3 point is dropped because its
      // value repeats, not because of its date.
      if (isEqual(lastValue, p.getValue()))
        // Same value as previous point so remove
        changes.remove(idx);
      else if (lastTime != null && p.getDate().compareTo(lastTime) <= 0)
        // Not after previous point, so remove.
        changes.remove(idx);
      else
        {
        // Keep
        lastValue = p.getValue();
        lastTime = p.getDate();
        idx++;
        }
      }

    // An empty list after merging means the value never changes. The plain base value is returned
    // instead of a TemporalValue, so callers must handle both types.
    return changes.isEmpty() ? baseValue : new TemporalValue(baseValue, changes);
    }

  /**
   Calculates the hashcode of a change point.
   @param date The date of the change point. May not be {@code null}.
   @param value The value of the change point. May be {@code null}.
   @return The hashcode of the change point.
   */
  private static int changeHashCode(final YearMonthDay date, final Object value)
    {
    // These parts are summed in hashCode(), so the order of change points does not affect the
    // total.
    return date.hashCode() + (value == null ? 0 : value.hashCode());
    }

  /**
   Returns {@code true} if specified changes are equal. Changes are considered
   equal if and only if their values and their dates are equal.
   @param date1 The date of change 1. May not be {@code null}.
   @param value1 The value of change 1. May be {@code null}.
   @param date2 The date of change 2. May not be {@code null}.
   @param value2 The value of change 2. May be {@code null}.
   @return {@code true} if changes 1 and 2 are equal.
   */
  private static boolean changesAreEqual(final YearMonthDay date1, final Object value1,
                                         final YearMonthDay date2, final Object value2)
    {
    // This is a null-safe comparison of the values. Dates are compared only when the values match.
    if (value1 == null)
      {
      if (value2 != null)
        return false;
      }
    else if (!value1.equals(value2))
      return false;

    // The change values are equal (both null or both not null). Compare the two dates
    return date1.equals(date2);
    }

  /**
   Count of change points.
   */
  private final int m_ChangePointCount;

  /**
   Dates of change points in ascending order.
   */
  private final YearMonthDay[] m_Dates;

  /**
   Values applicable after change point dates. This can be {@code null}.
   */
  private final Object[] m_ChangeValues;

  /**
   Value applicable before first change point date.
   */
  private final Object m_BaseValue;

  /**
   Unboxed numeric change values. This is only non-{@code null} when at least one
   change value is an instance of {@code Number}. Each numeric change value is stored
   here as a double, with DOUBLE_SENTINEL stored in the main m_ChangeValues array.
   */
  private double[] m_DoubleValues;

  /**
   Sentinel value stored in m_ChangeValues. An enum constant, so it is serializable and
   deserializes to the same instance, which getChangeValue matches by identity.
   */
  private enum Sentinel { DOUBLE }
  private final static Object DOUBLE_SENTINEL = Sentinel.DOUBLE;
  
  /**
   Creates a new unknown temporal value.
   */
  public TemporalValue()
    {
    // A null base with no changes means unknown at all times, and isEverUnknown() returns true.
    m_BaseValue = null;
    m_ChangePointCount = 0;
    m_Dates = null;
    m_ChangeValues = null;
    m_DoubleValues = null;
    }

  /**
   Creates a new temporal value with a specified value.
   @param baseValue The initial value.
   */
  public TemporalValue(final Object baseValue)
    {
    m_BaseValue = baseValue;
    m_ChangePointCount = 0;
    m_Dates = null;
    m_ChangeValues = null;
    m_DoubleValues = null;
    }

  /**
   Creates a new temporal value with a specified initial value and change points.
   Change points may have equal values. This constructor should only be called
   when there are actually some change points; for the case where there may
   be actual change points or not, use the static createAndMerge method.
   @param baseValue The initial value.
   @param changes A list of change points. The dates are in ascending order, but
   some change point values may be equal. May be {@code null}.
   */
  public TemporalValue(final Object baseValue,
                       final List<ChangePoint> changes)
    {
    m_BaseValue = baseValue;
    // A null list gives the same state as the one-argument constructor.
    if (changes == null)
      {
      m_ChangePointCount = 0;
      m_Dates = null;
      m_ChangeValues = null;
      m_DoubleValues = null;
      }
    else
      {
      // Dates are copied without any order or duplicate check. ensureChangePointsOrdered()
      // verifies them on request.
      m_ChangePointCount = changes.size();
      m_Dates = new YearMonthDay[m_ChangePointCount];
      m_ChangeValues = new Object[m_ChangePointCount];
      m_DoubleValues = null;

      for (int idx = 0; idx < m_ChangePointCount; ++idx)
        {
        m_Dates[idx] = changes.get(idx).getDate();

        final Object cv = changes.get(idx).getValue();
        // Each Number, whatever its class, is stored as a double, and getChangeValue returns it as
        // a Double, so an Integer 5 comes back as 5.0. The double array is only allocated at the
        // first numeric value.
        if (cv instanceof Number)
          {
          if (m_DoubleValues == null)
            m_DoubleValues = new double[m_ChangePointCount];
          m_ChangeValues[idx] = DOUBLE_SENTINEL;
          m_DoubleValues[idx] = ((Number)cv).doubleValue();
          }
        else
          {
          m_ChangeValues[idx] = cv;
          }
        }
      }
    }

  /**
   Creates a new temporal value with a specified initial value and one change point.
   @param baseValue The initial value.
   @param date1 The date of the first change point.
   @param value1 The value of the first change point.
   */
  public TemporalValue(final Object baseValue,
                       final YearMonthDay date1,
                       final Object value1)
    {
    // The fixed-size constructors keep values exactly as given, boxed Numbers included, and leave
    // m_DoubleValues null. They make no order checks.
    m_BaseValue = baseValue;
    m_ChangePointCount = 1;
    m_Dates = new YearMonthDay[]{date1};
    m_ChangeValues = new Object[]{value1};
    m_DoubleValues = null;
    }

  /**
   Creates a new temporal value with a specified initial value and two change points.
   @param baseValue The initial value.
   @param date1 The date of the first change point.
   @param value1 The value of the first change point.
   @param date2 The date of the second change point.
   @param value2 The value of the second change point.
   */
  public TemporalValue(final Object baseValue,
                       final YearMonthDay date1,
                       final Object value1,
                       final YearMonthDay date2,
                       final Object value2)
    {
    m_BaseValue = baseValue;
    m_ChangePointCount = 2;
    m_Dates = new YearMonthDay[]{date1, date2};
    m_ChangeValues = new Object[]{value1, value2};
    m_DoubleValues = null;
    }

  /**
   Creates a new temporal value with a specified initial value and three change points.
   @param baseValue The initial value.
   @param date1 The date of the first change point.
   @param value1 The value of the first change point.
   @param date2 The date of the second change point.
   @param value2 The value of the second change point.
   @param date3 The date of the third change point.
   @param value3 The value of the third change point.
   */
  public TemporalValue(final Object baseValue,
                       final YearMonthDay date1,
                       final Object value1,
                       final YearMonthDay date2,
                       final Object value2,
                       final YearMonthDay date3,
                       final Object value3)
    {
    m_BaseValue = baseValue;
    m_ChangePointCount = 3;
    m_Dates = new YearMonthDay[]{date1, date2, date3};
    m_ChangeValues = new Object[]{value1, value2, value3};
    m_DoubleValues = null;
    }

  /**
   Creates a new temporal value with a specified initial value and four change points.
   @param baseValue The initial value.
   @param date1 The date of the first change point.
   @param value1 The value of the first change point.
   @param date2 The date of the second change point.
   @param value2 The value of the second change point.
   @param date3 The date of the third change point.
   @param value3 The value of the third change point.
   @param date4 The date of the fourth change point.
   @param value4 The value of the fourth change point.
   */
  public TemporalValue(final Object baseValue,
                       final YearMonthDay date1,
                       final Object value1,
                       final YearMonthDay date2,
                       final Object value2,
                       final YearMonthDay date3,
                       final Object value3,
                       final YearMonthDay date4,
                       final Object value4)
    {
    m_BaseValue = baseValue;
    m_ChangePointCount = 4;
    m_Dates = new YearMonthDay[]{date1, date2, date3, date4};
    m_ChangeValues = new Object[]{value1, value2, value3, value4};
    m_DoubleValues = null;
    }

  /**
   Returns {@code true} if the value does not change with time.
   @return {@code true} if this temporal value never changes.
   */
  public boolean isUniversal()
    {
    return m_ChangePointCount == 0;
    }

  /**
   Returns {@code true} if this value contains any unknown values or
   the base value is unknown.
   @return {@code true} if this value may have unknown values.
   */
  public boolean isEverUnknown()
    {
    // Only null counts as unknown here, not Uncertain.INSTANCE. A numeric change holds the
    // sentinel in m_ChangeValues, so it is never reported as unknown.
    if (m_BaseValue == null)
      return true;

    for (int i = 0; i < m_ChangePointCount; ++i)
      {
      if (m_ChangeValues[i] == null)
        return true;
      }

    return false;
    }


  /**
   Returns the number of values in this temporal value. This
   count includes the base value.
   @return The number of elements.
   */
  public int size()
    {
    // This is the base period plus one period per change, so period indexes for getDate and
    // getValue run from 0 to m_ChangePointCount.
    return 1 + m_ChangePointCount;
    }

  /**
   Returns the change value at the specified index. If the change values are held
   using unboxed doubles, these are converted into normal boxed Doubles first.
   @param idx The index of a change value in the range 0 <= idx < m_ChangePointCount.
   @return The value of the change point.
   */
  private Object getChangeValue(int idx)
    {
    final Object value = m_ChangeValues[idx];
    // The sentinel is matched by identity. The stored double is boxed into a new Double on each
    // call.
    if (value == DOUBLE_SENTINEL)
      return m_DoubleValues[idx];
    else
      return value;
    }

  /**
   Returns the date at the start of a period, or {@code null} for the
   initial period.
   @param idx The index of a period in the range 0 <= idx <= m_ChangePointCount.
   @return The date at the start of the period with the specified index,
   or {@code null} if idx = 0.
   */
  public YearMonthDay getDate(final int idx)
    {
    // Period idx starts at change idx - 1. The base period has no start date.
    if (idx == 0)
      return null;
    else
      return m_Dates[idx - 1];
    }


  /**
   Returns the value for the period with the specified index.
   For the initial period, this is the default value. For other periods
   it is the value specified for the previous change date.
   @param idx The index of the value to get.
   @return The value, which may be {@code null}.
   */
  public Object getValue(final int idx)
    {
    if (idx == 0)
      return m_BaseValue;
    else
      return getChangeValue(idx - 1);
    }

  /**
   Finds the index of the change point applicable at a specified date.
   @param d The date to get the index for. May not be {@code null}.
   @return The index of the value that applies at the specified date,
   in the range 0 to m_ChangePointCount.
   */
  public int findChangePointIndex(final YearMonthDay d)
    {
    if (isUniversal())
      return 0;

    // Invariant: period startIdx starts on or before d, and period endIdx, if any, starts after d.
    // For changes d1 < d2 < d3 with d between d2 and d3: start 0 and end 4; split 2 gives start 2;
    // split 3 gives end 3; the result is 2. A date equal to a change date lands in the period that
    // change starts, since only before() moves endIdx.
    int startIdx = 0;
    int endIdx = size();

    // Binary search for the last period whose start date is not after d
    while (true)
      {
      if (endIdx - startIdx <= 1)
        break;
      final int splitIdx = (startIdx + endIdx) / 2;
      final YearMonthDay dt = getDate(splitIdx);
      if (dt != null && d.before(dt))
        {
        endIdx = splitIdx;
        }
      else
        {
        startIdx = splitIdx;
        }
      }
    return startIdx;
    }

  /**
   Returns the value applicable at a specified date. If the date is
   {@code null} then the initial default value is returned, as this
   means "unknown time" which is effectively before all times.
   @param d A date of interest. May be {@code null}.
   @return The value applicable at the specified date.
   */
  public Object valueAtDate(final YearMonthDay d)
    {
    if (isUniversal() || d == null)
      return m_BaseValue;
    final int idx = findChangePointIndex(d);
    return getValue(idx);
    }

  /**
   Returns the day before the change date applicable at the specified date, or
   {@code null} if the date is before the first change point or this is a universal
   temporal value. If d is {@code null} then the last change is used.
   @param d A date of interest. May be {@code null}, which means the last change.
   @return The day before the applicable change point, or {@code null}.
   */
  public YearMonthDay previousDate(final YearMonthDay d)
    {
    // For universal temporal values.
    if (isUniversal())
      return null;

    int idx;
    // A null date picks the last period, so the result is the day before the last change.
    if (d == null)
      idx = size() - 1;
    else
      idx = findChangePointIndex(d);
    if (idx == 0)
      // d is before the first change point
      return null;

    final YearMonthDay currentChangeDate = getDate(idx);
    // The change date itself belongs to the new period, so the day before it is the last day of
    // the earlier period.
    return currentChangeDate.add(Calendar.DATE, -1);
    }

  /**
   Returns the next change date that follows the specified date, or {@code null}
   if there are no further changes. If the specified date is {@code null}, return
   the first change date, or {@code null} if none.
   @param d The date the get the next change date for. May be {@code null}.
   @return The date of the next change point, or {@code null}.
   */
  public YearMonthDay nextDate(final YearMonthDay d)
    {
    if (d == null)
      {
      // if d is null then return the first change date if the temporal value is not universal
      return isUniversal() ? null : m_Dates[0];
      }
    final int idx = findChangePointIndex(d);
    // The last period has no following change. Universal values also end here, since the index is
    // 0 and size() - 1 is 0.
    if (idx == size() - 1)
      return null;
    else
      return getDate(idx + 1);
    }

  /**
   Returns this temporal value clipped between two dates. All changes outside
   this period are removed. A {@code null} start or end date means that there is
   no restriction on the start or end date.
   @param startDate The start date of the period to clip to. May be {@code null}.
   @param endDate The exclusive end date of the period to clip to. May be {@code null}.
   @return This temporal value if both dates are {@code null}, otherwise the clipped
   value, which is just the base value if there are no changes within the period.
   */
  public Object clip(final YearMonthDay startDate,
                     final YearMonthDay endDate)
    {
    // This returns this instance itself. In every other case the result may be a plain value
    // rather than a TemporalValue.
    if (startDate == null && endDate == null)
      return this;

    // valueAtDate works fine for a null date
    final Object baseValue = valueAtDate(startDate);
    // nextDate does the right thing for a null date
    YearMonthDay dt = nextDate(startDate);
    // The base is the value in force at startDate, so a change falling exactly on startDate is
    // folded into the base and nextDate moves past it. For changes d1 to A, d2 to B and d3 to C,
    // with startDate between d1 and d2 and endDate d3, the result has base A and one change to B
    // at d2.
    Object lastValue = baseValue;
    ArrayList<ChangePoint> changes = null;

    // If there are no change values then changes stays null and the function returns baseValue at the end.
    // endDate is exclusive
    while (dt != null && (endDate == null || dt.before(endDate)))
      {
      final Object cv = valueAtDate(dt);
      // Only changes that differ from the last kept value are added, so the result never repeats a
      // value. Dates stay ascending because nextDate only moves forward.
      if (!isEqual(lastValue, cv))
        {
        if (changes == null)
          changes = new ArrayList<ChangePoint>();
        changes.add(new ChangePoint(dt, cv));
        lastValue = cv;
        }
      dt = nextDate(dt);
      }

    if (changes != null)
      return new TemporalValue(baseValue, changes);
    else
      return baseValue;
    }

  /**
   Returns the string to display for the specified value.
   @param val The value to get the string for.
   @return A string representing the value.
   */
  private static String valueToString(final Object val)
    {
    // Dates are printed in GMT with a fixed US locale, so the output does not depend on the
    // default time zone.
    if (val == null)
      return "unknown";
    else if (val instanceof Date)
      return DateTimeFormatter.format("yyyy-MM-dd'T'HH:mm:ssZ",
                                      TimeZone.getTimeZone("GMT"), Locale.US, (Date)val);
    else
      return val.toString();
    }

  /**
   Returns a string representation of this object.
   @return A string description of the temporal value.
   */
  public String toString()
    {
    final StringBuffer sb = new StringBuffer();
    sb.append('{');
    sb.append(valueToString(m_BaseValue));

    for (int idx = 0; idx < m_ChangePointCount; ++idx)
      {
      final YearMonthDay d = m_Dates[idx];

      sb.append(", ");
      // Values go through getChangeValue, so with base 1 and an Integer change 2 built from a
      // list, the output reads {1, 2.0 from ...}.
      sb.append(valueToString(getChangeValue(idx)));
      sb.append(" from ");
      sb.append(d);
      }
    sb.append('}');

    return sb.toString();
    }

  /**
   Returns {@code true} if the specified object is equal to this one. Temporal values
   are considered equal if and only if they contain the same values, and all corresponding
   change point dates are equal.
   @param other The object to compare. May be {@code null}.
   @return {@code true} if the objects are equal.
   */
  public boolean equals(final Object other)
    {
    if (other instanceof TemporalValue)
      {
      final TemporalValue that = (TemporalValue)other;
      if (m_BaseValue == null)
        {
        if (that.m_BaseValue != null)
          return false;
        }
      else if (that.m_BaseValue == null)
        return false;
      else if (!m_BaseValue.equals(that.m_BaseValue))
        return false;

      // Bases are equal so compare all the change points
      if (m_ChangePointCount != that.m_ChangePointCount)
        return false;
      for (int idx = 0; idx < m_ChangePointCount; ++idx)
        {
        // Change values are compared after unboxing, so a change stored as a double matches only a
        // Double.
        if (!changesAreEqual(m_Dates[idx], getChangeValue(idx),
                             that.m_Dates[idx], that.getChangeValue(idx)))
          return false;
        }

      // all equal
      return true;
      }
    return false;
    }

  /**
   Generates a hashcode for this temporal value.
   @return A hashcode for this object.
   */
  public int hashCode()
    {
    // This is the base hash plus one term per change, built from the same unboxed values that
    // equals() compares, so equal values give equal hashes.
    int hash = m_BaseValue == null ? 0 : m_BaseValue.hashCode();

    for (int i = 0; i < m_ChangePointCount; ++i)
      hash += changeHashCode(m_Dates[i], getChangeValue(i));

    return hash;
    }

  /**
   Checks this temporal value contains values that are all of the specified type.
   @param dataType The required data type of the value.
   @throws ClassCastException if any values are not of the required type.
   @throws IllegalArgumentException is {@code dataType} is not a recognised type.
   */
  public void ensureValidType(final byte dataType) throws ClassCastException, IllegalArgumentException
    {
    // size() includes the base, so the base value is checked as well. Null and Uncertain.INSTANCE
    // pass for every type, so a value holding only those passes even an unrecognised dataType.
    for (int i = 0; i < size(); ++i)
      {
      final Object val = getValue(i);
      if (val != null && val != Uncertain.INSTANCE)
        {
        switch (dataType)
          {
        case AttributeType.BOOLEAN: // boolean
          if (!(val instanceof Boolean))
            throw new ClassCastException("Temporal Value contains values that are not of type " +
                                         AttributeType.toString(dataType));
          break;

        case AttributeType.TEXT: // text
          if (!(val instanceof String))
            throw new ClassCastException("Temporal Value contains values that are not of type " +
                                         AttributeType.toString(dataType));
          break;

        // Both numeric codes accept any Number, including the Doubles returned for unboxed
        // changes.
        case AttributeType.NUMBER: // numeric types
        case AttributeType.CURRENCY:
          if (!(val instanceof Number))
            throw new ClassCastException("Temporal Value contains values that are not of type " +
                                         AttributeType.toString(dataType));
          break;

        case AttributeType.DATE: // date
          if (!(val instanceof YearMonthDay))
            throw new ClassCastException("Temporal Value contains values that are not of type " +
                                         AttributeType.toString(dataType));
          break;

        case AttributeType.TIME_OF_DAY: // time of day
          if (!(val instanceof TimeOfDay))
            throw new ClassCastException("Temporal Value contains values that are not of type " +
                                         AttributeType.toString(dataType));
          break;

        case AttributeType.DATETIME: // date and time
          if (!(val instanceof Date))
            throw new ClassCastException("Temporal Value contains values that are not of type " +
                                         AttributeType.toString(dataType));
          break;

        default:
          throw new IllegalArgumentException("Unrecognised data type: " + dataType);
          }
        }
      }
    }

  /**
   Ensures that the change point dates are ordered.

   @throws TemporalOrderingException If any dates are not in ascending order.
   */
  public void ensureChangePointsOrdered()
    {
    if (m_ChangePointCount <= 1)
      // there is at most one date so it cannot be out of order.
      return;

    YearMonthDay lastDate = m_Dates[0];
    for (int i = 1; i < m_ChangePointCount; ++i)
      {
      final YearMonthDay nextDate = m_Dates[i];
      // Order must be strictly ascending, so equal dates throw. This matches createAndMerge, which
      // only keeps a point dated after the previous one.
      if (lastDate.before(nextDate))
        {
        lastDate = nextDate;
        }
      else
        {
        throw new TemporalOrderingException(
                "Temporal value contains bad change point dates after " +
                lastDate.toString());
        }
      }
    }
  
  private static final long serialVersionUID = -7289179826367460706L;
  }
