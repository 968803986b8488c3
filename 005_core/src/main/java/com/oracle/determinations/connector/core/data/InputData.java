/*
 * Collects the tables read from a data source, keyed by table name. Insertion order is kept, so
 * iteration visits tables in the order they were first added.
 */
package com.oracle.determinations.connector.core.data;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * The rows read from a data source, kept as tables by name in the order they were added.
 */
public final class InputData
{
  private final LinkedHashMap<String,Table> tables = new LinkedHashMap<>();

  public Table getTable(String name)
  {
    return tables.get(name);
  }

  public Collection<Table> getTables()
  {
    // Returns the map's live view, not a copy.
    return tables.values();
  }

  /**
   * A table with the same name as one already held replaces it.
   */
  public void addTable(Table table)
  {
    tables.put(table.getName(), table);
  }
}
