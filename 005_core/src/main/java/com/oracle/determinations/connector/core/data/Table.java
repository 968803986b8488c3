/*
 * Holds rows keyed by id in insertion order. getRows visits them in the order added, and a row
 * added again with an existing id keeps that id's first position.
 */
package com.oracle.determinations.connector.core.data;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * The rows of one table, keyed by row id and kept in the order they were added.
 */
public final class Table
{
  private final String name;
  private final LinkedHashMap<String,Row> rows = new LinkedHashMap<>();

  public Table(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public Collection<Row> getRows()
  {
    // Live view of the map's values, not a copy.
    return rows.values();
  }

  public Row getRow(String id)
  {
    return rows.get(id);
  }

  /**
   * A row with the same id as one already held replaces it.
   */
  public void addRow(Row row)
  {
    rows.put(row.getId(), row);
  }
}
