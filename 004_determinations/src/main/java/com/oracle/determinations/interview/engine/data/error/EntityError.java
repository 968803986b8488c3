package com.oracle.determinations.interview.engine.data.error;

/**
 * Interface to be used only by specific errors related to a specific entity.
 * 
 */
public interface EntityError extends Error {

  /**
   * Returns the id of the entity related to this error.
   * 
   * @return a String
   */
  String getEntityId();

  /**
   * Returns the name of the entity instance related to this error.
   * 
   * @return a String
   */
  String getInstanceName();
}
