/*
 * Holds an upload group's name and its entity id as read from a checkpoint, and resolves that id
 * to entity metadata through the checkpoint's rulebase metadata each time getEntity is called.
 */
package com.oracle.determinations.interview.engine.checkpoints;

import java.util.Objects;

/**
  * Upload group metadata model, loaded from a saved session checkpoint.
  */
public final class UploadGroupMetadata implements UploadGroupModel
{
  private final CheckpointMetadata rulebase;
  private final String name;
  private final String entityId;

  /**
   * All three arguments are required, and a null fails at once with a NullPointerException.
   */
  UploadGroupMetadata(CheckpointMetadata rulebase, String name, String entityId)
  {
    this.rulebase = Objects.requireNonNull(rulebase);
    this.name = Objects.requireNonNull(name);
    this.entityId = Objects.requireNonNull(entityId);
  }

  @Override
  public String getName()
  {
    return this.name;
  }

  public String getEntityName()
  {
    return this.entityId;
  }

  public EntityMetadata getEntity()
  {
    return this.rulebase.getEntById(this.entityId);
  }

  @Override
  public String toString()
  {
    return "UploadGroupMetadata { name = '" + this.name + "', entityId = '" + this.entityId + "' }";
  }
}
