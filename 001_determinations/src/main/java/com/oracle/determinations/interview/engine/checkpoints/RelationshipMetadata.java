/*
 * Records a relationship's name, type and containment flag and the ids of its two entities. It
 * turns those ids into EntityMetadata through the owning CheckpointMetadata on every call, so a
 * lookup returns null for an entity the checkpoint does not list.
 */
package com.oracle.determinations.interview.engine.checkpoints;

import com.oracle.determinations.engine.RelationshipType;

import java.util.Objects;

/**
  * Relationship metadata model, loaded from a saved session checkpoint: a reference relationship
  * listed with its source entity, or the containment relationship of a child entity.
  */
public final class RelationshipMetadata implements RelationshipModel
{
  private final CheckpointMetadata rulebase;
  private final String relId;
  private final RelationshipType relType;
  private final String sourceEntityId;
  private final String targetEntityId;
  private final boolean containment;
  /**
   * Boxed so it can be null; unboxing the result of isInferred for a containment relationship
   * throws a NullPointerException.
   */
  private final Boolean inferred;

  /**
   * @param inferred whether the relationship was inferred; null for containment relationships,
   *        whose checkpoint entry does not say
   */
  RelationshipMetadata(CheckpointMetadata rulebase, String relId, RelationshipType relType, String sourceEntityId,
                       String targetEntityId, boolean containment, Boolean inferred)
  {
    // The owner, the id and both entity ids are required; the type and the inferred flag may be
    // null.
    this.rulebase = Objects.requireNonNull(rulebase);
    this.relId = Objects.requireNonNull(relId);
    this.relType = relType;
    this.sourceEntityId = Objects.requireNonNull(sourceEntityId);
    this.targetEntityId = Objects.requireNonNull(targetEntityId);
    this.containment = containment;
    this.inferred = inferred;
  }

  @Override
  public String getName()
  {
    return this.relId;
  }

  public RelationshipType getRelationshipType()
  {
    return this.relType;
  }

  public EntityMetadata getSourceEntity()
  {
    // CheckpointLoader.readRefRels treats a null result here as a mismatch with the metadata.
    return this.rulebase.getEntById(this.sourceEntityId);
  }

  public EntityMetadata getTargetEntity()
  {
    return this.rulebase.getEntById(this.targetEntityId);
  }

  public boolean isContainment()
  {
    return this.containment;
  }

  public Boolean isInferred()
  {
    return this.inferred;
  }

  @Override
  public String toString()
  {
    return "RelationshipMetadata { relId = '" + this.relId + "', relType = " + this.relType + ", source = '"
        + this.sourceEntityId + "', target = '" + this.targetEntityId + "', containment = " + this.containment + " }";
  }
}
