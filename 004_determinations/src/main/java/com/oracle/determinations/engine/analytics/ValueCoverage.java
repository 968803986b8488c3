/*
 * Counts how many times one value was seen. The owner creates it at zero and calls increment for
 * each sighting. merge sums counts into a new object, and write and read store the value through
 * ValueSerialization followed by the count.
 */
package com.oracle.determinations.engine.analytics;

import com.oracle.determinations.engine.util.ValueSerialization;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class ValueCoverage {

  private final Object m_Value;
  private int m_Count;

  ValueCoverage(Object val) {
    m_Value = val;
  }

  void increment() {
    m_Count++;
  }

  public int count() {
    return m_Count;
  }

  public Object value() {
    return m_Value;
  }

  /**
   * Takes the value from the first element and sums every count, so {x: 2} and {x: 3} give {x: 5};
   * int overflow wraps, and an empty array throws.
   */
  public static ValueCoverage merge(ValueCoverage[] values) {
    if (values.length == 0)
      throw new IllegalArgumentException("must supply at least one expression coverage to merge");

    ValueCoverage merged = new ValueCoverage(values[0].m_Value);
    for (int i = 0; i < values.length; i++)
      merged.m_Count += values[i].m_Count;

    return merged;
  }

  void write(DataOutput output) throws IOException {
    ValueSerialization.writeValue(output, m_Value);
    output.writeInt(m_Count);
  }

  @Override
  public String toString() {
    return "{" + m_Value + ": " + m_Count + '}';
  }

  static ValueCoverage read(DataInput input) throws IOException {
    Object val = ValueSerialization.readValue(input);
    ValueCoverage valCoverage = new ValueCoverage(val);
    // The count is read after the value, which matches the order used by write.
    valCoverage.m_Count = input.readInt();
    return valCoverage;
  }
}
