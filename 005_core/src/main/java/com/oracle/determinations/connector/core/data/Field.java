/*
 * Immutable holder of one converted field value; a null value is allowed and is returned as is.
 */
package com.oracle.determinations.connector.core.data;

/**
 * The value of a field of a row, already converted to the type of the attribute it is mapped to.
 */
public final class Field
{
  private final Object value;

  public Field(Object value)
  {
    this.value = value;
  }

  public Object getValue()
  {
    return value;
  }
}
