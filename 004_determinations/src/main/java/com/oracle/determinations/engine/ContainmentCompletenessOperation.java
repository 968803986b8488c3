/*
 * Undo record for a change to an instance's containment-completeness flag toward one target
 * entity. Rollback looks up the source instance by entity and stored id and reapplies the old
 * flag; commit does nothing.
 */
package com.oracle.determinations.engine;

/**
 * Represents the operation to change the containment completeness flag
 */
final class ContainmentCompletenessOperation implements Operation {

  private final Entity sourceEntity;
  private final int instanceId;
  private final Entity targetEntity;
  private final boolean oldCompleteness;

  public ContainmentCompletenessOperation(EntityInstance sourceInstance, Entity targetEntity, boolean oldCompleteness) {
    this.sourceEntity = sourceInstance.getEntity();
    // Only the identifier is kept; the live instance is resolved from the session handed to
    // rollback.
    this.instanceId = sourceInstance.getIdentifier();
    this.targetEntity = targetEntity;
    this.oldCompleteness = oldCompleteness;
  }

  @Override
  public String getSourceEntityName() {
    return sourceEntity.getName();
  }

  @Override
  public int getSourceEntityInstanceId() {
    return instanceId;
  }

  @Override
  public void rollback(Session session) {
    EntityInstance srcInst = session.getEntityInstanceById(sourceEntity, instanceId);
    srcInst.markContainmentComplete(oldCompleteness, targetEntity);
  }

  @Override
  public void commit(Session session) {
    // Nothing to do
  }

}
