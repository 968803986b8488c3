package com.oracle.determinations.interview.engine.checkpoints;

import com.oracle.determinations.engine.AttributeType;

import java.util.Objects;

/**
  * Attribute metadata model, loaded from a saved session checkpoint.
  */
public final class AttributeMetadata implements AttributeModel
{
  private final CheckpointMetadata rulebase;
  private final String attrId;
  private final byte attrType;
  private final String text;
  private final String entityId;

  /**
   * constructor to be used by CheckpointMetadata
   * @param rulebase  rulebase this AttributeMetadata is for
   * @param attrId attrId of AttributeMetadata
   * @param attrType attribute type of AttributeMetadata
   * @param text text of AttributeMetadata
   * @param entityId entity id of AttributeMetadata
   */
  AttributeMetadata(CheckpointMetadata  rulebase,
                   String attrId,
                   byte attrType,
                   String text,
                   String entityId)
  {
    // Every reference field is required, so a null id, text, entity id or rulebase throws
    // NullPointerException here and the getters never return null.
    this.rulebase = Objects.requireNonNull(rulebase);
    this.attrId = Objects.requireNonNull(attrId);
    this.attrType = attrType;
    this.text = Objects.requireNonNull(text);
    this.entityId = Objects.requireNonNull(entityId);
  }

  /**
   * Gets the value type from com.oracle.determinations.engine.AttributeType.
   * @return the attribute type.
   */
  public byte getValueType()
  {
    return attrType;
  }

  /**
   * get the name of the attribute, this is the same as the attribute Id
   * @return the name of the attribute
   */
  @Override
  public String getName()
  {
    return attrId;
  }

  public String getText()
  {
    return this.text;
  }

  public String getEntityName()
  {
    return this.entityId;
  }

  public EntityMetadata getEntity()
  {
    // The entity is looked up through the owning metadata on every call, so this returns null if
    // no entity with this id is registered there.
    return this.rulebase.getEntById(this.entityId);
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder("AttributeMetadata { ");
    sb.append("attrId = '").append(this.attrId);
    // The type is stored as a byte code, so AttributeType.toString turns it into readable text for
    // the output.
    sb.append("', attrType = ").append(AttributeType.toString(this.attrType));
    sb.append(", text = '").append(this.text);
    sb.append("', entityId = '").append(this.entityId);
    sb.append("' }");
    return sb.toString();
  }
}
