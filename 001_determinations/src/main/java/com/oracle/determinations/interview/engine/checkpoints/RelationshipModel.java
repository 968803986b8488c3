package com.oracle.determinations.interview.engine.checkpoints;

/**
 * This model exposes only a limited portion of the relationship data that can be loaded from
 * a saved session checkpoint.
 */
public interface RelationshipModel
{
  /**
   * Return the name of the relationship.
   * @return the name of the relationship.
   */
  String getName();
}
