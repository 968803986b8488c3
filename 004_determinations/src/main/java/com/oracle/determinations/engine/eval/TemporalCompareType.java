/*
 * Kinds of comparison, each carrying a readable phrase; toString wraps that phrase, so
 * GREATER_THAN prints as TemporalCompareType {greater than}.
 */
package com.oracle.determinations.engine.eval;

public enum TemporalCompareType
 {
  EQUALS("equal"),
  GREATER_THAN_EQUALS("greater than or equal"),
  GREATER_THAN("greater than"),
  LESS_THAN("less than"),
  LESS_THAN_EQUALS("less than or equal"),
  NOT_EQUALS("not equal");

  private final String description;

  TemporalCompareType(String description)
   {
    this.description = description;
   }

  public String getDescription()
   {
    return description;
   }

  @Override
  public String toString()
  {
    return "TemporalCompareType {" +
            description +
           '}';
  }
 }
