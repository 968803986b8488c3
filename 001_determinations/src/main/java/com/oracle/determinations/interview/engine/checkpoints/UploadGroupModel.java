package com.oracle.determinations.interview.engine.checkpoints;

/**
 * This model exposes only a limited portion of the upload group data that can be loaded from
 * a saved session checkpoint.
 */
public interface UploadGroupModel
{
  /**
   * Return the name of the upload group.
   * @return the name of the upload group.
   */
  String getName();
}
