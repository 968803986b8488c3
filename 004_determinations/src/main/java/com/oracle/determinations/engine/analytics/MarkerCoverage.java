/*
 * Counts how many times each distinct value was reported for one expression marker, with values
 * matched by equals and hashCode. Reports come in through addRelevantValue. merge combines several
 * tallies into one, and write and read move the whole tally through a binary stream as a marker
 * id, an entry count and then one ValueCoverage record per value.
 */
package com.oracle.determinations.engine.analytics;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class MarkerCoverage {

  /**
   * Maps each distinct value to its running counter, and the value() of each counter equals its
   * key.
   */
  private final Map<Object, ValueCoverage> m_RelevantValues = new HashMap<Object, ValueCoverage>();
  private final String m_ExpressionMarkerId;

  MarkerCoverage(String expressionMarkerId) {
    m_ExpressionMarkerId = expressionMarkerId;
  }

  /**
   * The first report of a value creates a counter at zero, and every report, including that first
   * one, adds one, so reporting "x" twice gives a count of 2.
   */
  void addRelevantValue(Object val) {
    ValueCoverage valCoverage = m_RelevantValues.get(val);
    if (valCoverage == null) {
      valCoverage = new ValueCoverage(val);
      m_RelevantValues.put(val, valCoverage);
    }

    valCoverage.increment();
  }

  public boolean contains(Object val) {
    return m_RelevantValues.containsKey(val);
  }

  public String getMarkerId() {
    return m_ExpressionMarkerId;
  }

  public Collection<ValueCoverage> getRelevantValues() {
    // Read-only view over the live map, so later addRelevantValue calls show through it.
    return Collections.unmodifiableCollection(m_RelevantValues.values());
  }

  /**
   * The marker id comes from the first element and is not compared with the others; an empty array
   * throws. A value found in only one input keeps that input's ValueCoverage object, and a value
   * found in several gets a new counter holding the sum, so counts 2 and 3 give 5.
   */
  public static MarkerCoverage merge(MarkerCoverage[] markers) {
    if (markers.length == 0)
      throw new IllegalArgumentException("must supply at least one expression coverage to merge");

    MarkerCoverage merged = new MarkerCoverage(markers[0].m_ExpressionMarkerId);
    for (int i = 0; i < markers.length; i++) {
      for (Object value : markers[i].m_RelevantValues.keySet()) {
        ValueCoverage existingValueCoverage = merged.m_RelevantValues.get(value);
        ValueCoverage newValueCoverage = markers[i].m_RelevantValues.get(value);
        if (existingValueCoverage == null) {
          merged.m_RelevantValues.put(value, newValueCoverage);
        } else {
          merged.m_RelevantValues.put(value, ValueCoverage.merge(new ValueCoverage[] {
            existingValueCoverage, newValueCoverage
          }));
        }
      }
    }

    return merged;
  }

  void write(DataOutput output) throws IOException {
    output.writeUTF(m_ExpressionMarkerId);
    // The entry count is written before the entries so read knows how many records to consume;
    // entry order follows HashMap iteration.
    output.writeInt(m_RelevantValues.size());
    for (ValueCoverage valCoverage : m_RelevantValues.values())
      valCoverage.write(output);
  }

  static MarkerCoverage read(DataInput input) throws IOException {
    String markerId = input.readUTF();
    MarkerCoverage exprCoverage = new MarkerCoverage(markerId);

    int valueCount = input.readInt();
    for (int i = 0; i < valueCount; i++) {
      ValueCoverage valCoverage = ValueCoverage.read(input);
      // Each entry is keyed by its decoded value, and a later entry whose value is equal replaces
      // an earlier one.
      exprCoverage.m_RelevantValues.put(valCoverage.value(), valCoverage);
    }

    return exprCoverage;
  }
}
