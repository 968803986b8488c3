/*
 * Holds one row's fields and links in two maps keyed by name, with the owning table and both ids
 * fixed at construction. Setting a field or link whose name is already present replaces the
 * earlier value.
 */
package com.oracle.determinations.connector.core.data;

import java.util.HashMap;

/**
 * One row of a table: its field values and its links to the rows of other tables. The original id
 * is the id the row was first known by; it differs from the id when the row has been given an
 * alias.
 */
public final class Row
{
  private final Table table;
  private final String id;
  /**
   * Equal to id unless the row was aliased; Table keys rows by id, not by this value.
   */
  private final String originalId;
  private final HashMap<String,Field> fields = new HashMap<>();
  private final HashMap<String,Link> links = new HashMap<>();

  public Row(Table table, String id, String originalId)
  {
    this.table = table;
    this.id = id;
    this.originalId = originalId;
  }

  public Table getTable()
  {
    return table;
  }

  public String getId()
  {
    return id;
  }

  public String getOriginalId()
  {
    return originalId;
  }

  /**
   * @return the field, or null if the row has no value for it
   */
  public Field getField(String name)
  {
    return fields.get(name);
  }

  public void setField(String name, Field field)
  {
    // Storing a null Field makes getField return null, exactly as for a name that was never set.
    fields.put(name, field);
  }

  /**
   * @return the link, or null if the linked rows were not read
   */
  public Link getLink(String name)
  {
    return links.get(name);
  }

  public void setLink(String name, Link link)
  {
    links.put(name, link);
  }
}
