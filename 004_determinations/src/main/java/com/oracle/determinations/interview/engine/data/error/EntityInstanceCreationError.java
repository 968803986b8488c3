package com.oracle.determinations.interview.engine.data.error;

import java.io.Serializable;

/**
 * A runtime error that indicates an entity instance creation problem.
 * 
 */
public class EntityInstanceCreationError extends LocalAbstractEntityError implements Serializable {

  private static final long serialVersionUID = 6083227622109377127L;

  /**
   * Creates a new entity instance creation error for a specified entity instance.
   * 
   * @param message The error description.
   * @param entityId The entity id.
   * @param instanceName The entity instance name.
   */
  public EntityInstanceCreationError(String message, String entityId, String instanceName) {
    // Builds "Could not create entity instance 'id[name]' - message". For example, entity
    // "person", instance "p1" and message "x" give 'person[p1]' - x.
    super("Could not create entity instance '" + entityId + "[" + instanceName + "]' - " + message, entityId,
          instanceName);
  }
}
