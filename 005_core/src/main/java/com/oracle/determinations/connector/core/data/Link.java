/*
 * Mutable list of referenced row ids that keeps duplicates. getReferences returns the backing list
 * itself, so a caller adding to it changes this link.
 */
package com.oracle.determinations.connector.core.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The ids of the rows a row is linked to, in the order they were read.
 */
public final class Link
{
  private final List<String> references = new ArrayList<>();

  public List<String> getReferences()
  {
    return references;
  }

  public void addReference(String rowId)
  {
    references.add(rowId);
  }
}
