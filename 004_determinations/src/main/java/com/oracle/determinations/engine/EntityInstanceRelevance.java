/*
 * Records for one entity instance which attributes, relationships and relationship targets are
 * relevant, using slot numbers that an EntityRelevance assigns for the instance's entity. The set
 * methods only ever turn a flag on; nothing here turns one off. Attribute and item calls are
 * checked against the entity before a slot is used.
 */
package com.oracle.determinations.engine;

import java.util.BitSet;

/**
 * The relevance of the attributes, relationships and relationship items of one entity instance,
 * as recorded in a {@link RelevanceReport}.
 */
public final class EntityInstanceRelevance {
  /**
   * Supplies the slot numbers and array sizes. It must describe the same entity as
   * instance.getEntity(), since checkAttribute compares against the instance's entity.
   */
  private final EntityRelevance entity;

  private final EntityInstance instance;

  /**
   * Indexed by the slots of {@link EntityRelevance#getAttributeSlot(Attribute)}: the value
   * attributes first, then the boolean ones.
   */
  private final boolean[] attributes;

  /** Indexed by the relationship's slot in the entity. */
  private final boolean[] relationships;

  /**
   * One set per relationship slot, created on first use, holding the identifiers of the relevant
   * target instances.
   */
  private final BitSet[] relationshipItems;

  protected EntityInstanceRelevance(EntityRelevance entity, EntityInstance instance) {
    this.entity = entity;
    this.instance = instance;
    // The arrays are sized once from the entity's slot counts, so every slot the EntityRelevance
    // returns must be below these sizes.
    this.attributes = new boolean[entity.getAttributeSlotSize()];
    this.relationships = new boolean[entity.getRelationshipSlotSize()];
    // Filled lazily: a relationship with no relevant items keeps a null here and never allocates a
    // BitSet.
    this.relationshipItems = new BitSet[entity.getRelationshipSlotSize()];
  }

  public boolean isAttributeRelevant(Attribute attr) {
    checkAttribute(attr);
    return this.attributes[entity.getAttributeSlot(attr)];
  }

  public void setAttributeRelevant(Attribute attr) {
    checkAttribute(attr);
    this.attributes[entity.getAttributeSlot(attr)] = true;
  }

  public boolean isRelationshipRelevant(Relationship rel) {
    return this.relationships[entity.getRelationshipSlot(rel)];
  }

  public void setRelationshipRelevant(Relationship rel) {
    this.relationships[entity.getRelationshipSlot(rel)] = true;
  }

  public boolean isRelationshipItemRelevant(Relationship rel, EntityInstance item) {
    checkItem(rel, item);
    BitSet items = this.relationshipItems[entity.getRelationshipSlot(rel)];
    // A null set means no item was ever marked for that relationship, so the answer is false.
    return items != null && items.get(item.getIdentifier());
  }

  public void setRelationshipItemRelevant(Relationship rel, EntityInstance item) {
    checkItem(rel, item);
    int slot = entity.getRelationshipSlot(rel);
    if (this.relationshipItems[slot] == null) {
      this.relationshipItems[slot] = new BitSet();
    }
    // BitSet grows as needed, so identifier 40 simply sets bit 40; a negative identifier would
    // make BitSet throw.
    this.relationshipItems[slot].set(item.getIdentifier());
  }

  private void checkAttribute(Attribute attr) {
    // Slots are only meaningful within one entity, so an attribute of another entity would read
    // some other attribute's flag.
    if (attr.getEntity() != instance.getEntity()) {
      throw new IllegalArgumentException("Attribute '" + attr.getName() +
                                         "' does not belong to entity '" +
                                         instance.getEntity().getName() + "'");
    }
  }

  private static void checkItem(Relationship rel, EntityInstance item) {
    // Compares by identity: the item's entity must be the very object that the relationship
    // targets.
    if (item.getEntity() != rel.getTargetEntity()) {
      throw new IllegalArgumentException("Entity instance is not a possible target of " +
                                         "relationship '" + rel.getName() + "'");
    }
  }
}
