package com.oracle.determinations.interview.engine.checkpoints;

/**
 * This model exposes only a limited portion of the attribute data that can be loaded from
 * a saved session checkpoint.
 */
public interface AttributeModel
{
  /**
   * Return the name of the attribute.
   * @return the name of the attribute.
   */
  String getName();
}
