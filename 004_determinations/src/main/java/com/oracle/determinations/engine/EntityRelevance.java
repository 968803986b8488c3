package com.oracle.determinations.engine;

import java.util.ArrayList;

public final class EntityRelevance {
  private final RelevanceReport report;

  private final Entity entity;

  /**
   * Indexed by entity instance identifier. The list is sparse: gaps hold null until a record for
   * that identifier is created.
   */
  private final ArrayList<EntityInstanceRelevance> entInsts =
    new ArrayList<EntityInstanceRelevance>();

  protected EntityRelevance(RelevanceReport report, Entity entity) {
    this.report = report;
    this.entity = entity;
  }

  public RelevanceReport getReport() {
    return this.report;
  }

  public Entity getEntity() {
    return this.entity;
  }

  /**
   * Returns the relevance information for a given entity instance, or
   * <code>null</code> if that information was not recorded.
   *
   * @param entInst
   *   the entity instance - must belong to the same entity as this
   *   EntityRelevance.
   *
   *   @return the entity instance relevance
   */
  public EntityInstanceRelevance getInstance(EntityInstance entInst) {
    // This is an identity check, so the instance must belong to this exact Entity object.
    // Identifiers are only meaningful within one entity's slot list.
    if (entInst.getEntity() != entity) {
      throw new IllegalArgumentException("Entity instance is not an instance " +
                                         "of '" + entity.getName() + "'");
    }
    int slot = entInst.getIdentifier();
    // Identifiers past the end have no record yet. Within range, the slot may still be null.
    if (slot >= entInsts.size())
      return null;
    else return entInsts.get(slot);
  }

  /**
   * Returns the relevance information for a given entity instance (creating a
   * blank entry if necessary).
   *
   * @param entInst
   *   the entity instance
   * @return the entity instance relevance
   */
  public EntityInstanceRelevance getOrCreateInstance(EntityInstance entInst) {
    EntityInstanceRelevance ei = getInstance(entInst);
    if (ei == null) {
      int slot = entInst.getIdentifier();
      // ensure enough slots available
      while (slot >= entInsts.size()) {
        entInsts.add(null);
      }

      ei = new EntityInstanceRelevance(this, entInst);
      entInsts.set(slot, ei);
    }
    return ei;
  }

  /** @return the total attribute slot size */
  protected int getAttributeSlotSize() {
    return (entity.getBooleanCount() + entity.getValueCount());
  }

  /** Returns the attribute slot for an attribute; boolean attributes follow the value attributes */
  protected int getAttributeSlot(Attribute attr) {
    int slot = attr.getSlot();
    // Value type 1 is offset past all value attributes. With 3 value attributes, a type-1
    // attribute in slot 0 maps to slot 3.
    if (attr.getValueType() == AttributeType.BOOLEAN)
      slot += entity.getValueCount();
    return slot;
  }

  /** Returns the necessary entity instance relationship slot size. */
  protected int getRelationshipSlotSize() {
    return entity.getRelationshipCount();
  }

  /** Returns the relationship slot for a relationship */
  protected int getRelationshipSlot(Relationship rel) {
    // Identity check, so only relationships sourced from this exact entity have a slot here.
    if (rel.getSourceEntity() != entity)
      throw new IllegalArgumentException("Relationship '" + rel.getName() +
                                         "' does not belong to entity '" +
                                         entity.getName() + "'");
    return rel.getSlotInEntity();
  }

}
