package com.oracle.determinations.interview.engine.data.error;

import java.io.Serializable;

/**
 * A runtime error that indicates an entity instance delete problem.
 * 
 */
public class EntityInstanceDeleteError extends LocalAbstractEntityError implements Serializable {

  private static final long serialVersionUID = -2807700980119017712L;

  /**
   * Creates a new entity instance delete error for a specified entity instance.
   * 
   * @param message The error description.
   * @param entityId The entity id.
   * @param instanceName The entity instance name.
   */
  public EntityInstanceDeleteError(String message, String entityId, String instanceName) {
    // Builds "Could not delete entity instance 'id[name]' - message". For example, entity
    // "person", instance "p1" and message "x" give 'person[p1]' - x.
    super("Could not delete entity instance '" + entityId + "[" + instanceName + "]' - " + message, entityId,
          instanceName);
  }
}
