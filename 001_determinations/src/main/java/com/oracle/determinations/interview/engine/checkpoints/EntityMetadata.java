/*
 * Describes one entity from a checkpoint's metadata and keeps only the ids of related entities,
 * turning them into objects through the owning CheckpointMetadata when asked. Attributes and
 * upload groups created here are registered with that metadata under their id. CheckpointLoader
 * later finds them by that id when it checks user data.
 */
package com.oracle.determinations.interview.engine.checkpoints;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
  * Entity metadata model, loaded from a saved session checkpoint. Its attributes and upload groups
  * are registered with the checkpoint metadata it belongs to.
  */
public final class EntityMetadata
{
  private final CheckpointMetadata rulebase;
  private final String entId;
  private final String parentId;
  private final boolean inferred;
  /**
   * Holds ids only, with no duplicates, in insertion order.
   */
  private final List<String> childEntityIds = new ArrayList<>();
  /**
   * The only mutable field. It stays null until setContainingRelationship is called, which happens
   * after construction.
   */
  private RelationshipMetadata containingRelationship;

  /**
   * @param parentId the id of the parent entity, or null for the global entity
   */
  EntityMetadata(CheckpointMetadata rulebase, String entId, String parentId, boolean inferred)
  {
    // The owner and the id are required; parentId and containingRelationship may be null.
    this.rulebase = Objects.requireNonNull(rulebase);
    this.entId = Objects.requireNonNull(entId);
    this.parentId = parentId;
    this.inferred = inferred;
  }

  public String getName()
  {
    return this.entId;
  }

  /**
   * Looked up through the owning metadata on every call, so this returns null for the global
   * entity and for a parent the checkpoint does not list.
   */
  public EntityMetadata getParentEntity()
  {
    return this.parentId != null ? this.rulebase.getEntById(this.parentId) : null;
  }

  /**
   * The ids of the child entities, in the order they were added.
   */
  public List<String> getChildEntities()
  {
    return Collections.unmodifiableList(this.childEntityIds);
  }

  void addChildEntity(String childEntId)
  {
    // A linear contains check drops repeated ids, so adding the same child twice has no effect.
    if (!this.childEntityIds.contains(childEntId))
      this.childEntityIds.add(childEntId);
  }

  public RelationshipMetadata getContainingRelationship()
  {
    return this.containingRelationship;
  }

  void setContainingRelationship(RelationshipMetadata containingRelationship)
  {
    this.containingRelationship = containingRelationship;
  }

  public AttributeMetadata createAttribute(String attrId, byte attrType, String text)
  {
    // The new attribute records this entity's id as its owner before it is registered.
    AttributeMetadata attr = new AttributeMetadata(this.rulebase, attrId, attrType, text, this.entId);
    this.rulebase.setAttrById(attrId, attr);
    return attr;
  }

  public UploadGroupMetadata createUploadGroup(String name)
  {
    // Like attributes, the group records this entity's id and is registered under its name, which
    // is the id CheckpointLoader looks up.
    UploadGroupMetadata group = new UploadGroupMetadata(this.rulebase, name, this.entId);
    this.rulebase.setUploadGroupById(name, group);
    return group;
  }

  @Override
  public String toString()
  {
    return "EntityMetadata { entId = '" + this.entId + "', parentId = '" + this.parentId + "', inferred = " + this.inferred + " }";
  }
}
