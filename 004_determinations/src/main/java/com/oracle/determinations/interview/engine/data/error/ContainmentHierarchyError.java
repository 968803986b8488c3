/*
 * Entity error for a problem with an instance's containment parent; the caller's detail follows
 * the entityId[instanceName] text after " - ".
 */
package com.oracle.determinations.interview.engine.data.error;

import java.io.Serializable;

public class ContainmentHierarchyError extends LocalAbstractEntityError implements Serializable
{

  private static final long serialVersionUID = -6701500608859279571L;

  public ContainmentHierarchyError(String msg, String entityId, String instanceName)
  {
    super("Error with containment parent for '" + entityId + "[" + instanceName + "]' - " + msg, entityId, instanceName);
  }
}
