/*
 * Reports that an instance with the given entity id and instance name already exists, naming both
 * in the entityId[instanceName] form.
 */
package com.oracle.determinations.interview.engine.data.error;

import java.io.Serializable;

public class DuplicateEntityInstanceError extends LocalAbstractEntityError implements Serializable
{
  private static final long serialVersionUID = -3706707605918686300L;

  public DuplicateEntityInstanceError(String entityId, String instanceName)
  {
    super("Entity instance '" + entityId + "[" + instanceName + "]' already exists.", entityId, instanceName);
  }
}
