package com.oracle.determinations.engine;

import java.util.ArrayList;

/**
 * A data structure storing information about the relevance of the
 * attributes and relationships of each {@link com.oracle.determinations.engine.EntityInstance}
 */
public final class RelevanceReport {
	
	/** 
	 * The rulebase this report covers. 
	 */
    private final Rulebase rulebase;
        
    /**
     * List of entity relevances, indexed by the slot of each entity.
     */
    private final ArrayList<EntityRelevance> entities = new ArrayList<EntityRelevance>();

    /**
     * Constructor.
     * @param rulebase The rulebase from which the entities are drawn.
     */
    public RelevanceReport(Rulebase rulebase) {
    	this.rulebase = rulebase;
    }

    /**
     * Returns {@link com.oracle.determinations.engine.EntityRelevance} object storing 
     * the relevance information for attributes and relationships of the specified entity.
     *
     * @param ent An entity.
     */
    public EntityRelevance getEntity(Entity ent) {
        // Rulebases are compared by identity, so an entity from another rulebase is rejected even
        // if it has a valid slot.
        if (ent.getRulebase() != rulebase) {
            throw new IllegalArgumentException("Entity belongs to the wrong policy model");
        }
        int slot = ent.getSlot();
        // Null means no relevance data has been created for that entity yet.
        if (slot >= entities.size()) {
            return null;
        }
        return entities.get(slot);
    }

    /**
     * Returns {@link com.oracle.determinations.engine.EntityInstanceRelevance} object storing 
     * the relevance information for attributes and relationships of the specified entity instance.
     *
     * @param entInst An entity instance.
     */
    public EntityInstanceRelevance getEntityInstance(EntityInstance entInst) {
        EntityRelevance relEnt = getEntity(entInst.getEntity());
        if (relEnt != null) {
            return relEnt.getInstance(entInst);
        }
        return null;
    }

    /**
     * Determines whether the specified relationship on the specified entity instance is relevant.
     *
     * @param entInst The entity instance.
     * @param rel A relationship.
     */
    public boolean isRelationshipRelevant(EntityInstance entInst, Relationship rel) {
        EntityInstanceRelevance relEntInst = getEntityInstance(entInst);
        // An instance with no relevance data counts as not relevant.
        return relEntInst != null ? relEntInst.isRelationshipRelevant(rel) : false;
    }

    /**
     * Determines whether the specified attribute on the specified entity instance is relevant.
     *
     * @param entInst The entity instance.
     * @param attr An attribute.
     */
    public boolean isAttributeRelevant(EntityInstance entInst, Attribute attr) {
        EntityInstanceRelevance relEntInst = getEntityInstance(entInst);
        return relEntInst != null ? relEntInst.isAttributeRelevant(attr) : false;
    }

    /**
     * Returns the existing {@link com.oracle.determinations.engine.EntityRelevance} or
     * creates a new one if it doesn't exist.
     * @param ent An entity that may or may not have existing relevance object.
     */
    public EntityRelevance getOrCreateEntity(Entity ent) {
        EntityRelevance relEnt = getEntity(ent);
        if (relEnt == null) {
            int slot = ent.getSlot();
            // Pads with nulls up to the slot. With slot 3 and size 1, nulls are added at 1, 2 and
            // 3, and the set then replaces index 3.
            while (slot >= entities.size()) {
                entities.add(null);
            }
            relEnt = new EntityRelevance(this, ent);
            entities.set(slot, relEnt);
        }
        return relEnt;
    }

    /**
     * Marks the data required by the rulebase's containment model in this report.
     * 
     * @param session The session being reported on.
     */
	public void complete(Session session) {
	    // The containment model records its required data into this report for the given session.
	    rulebase.getContainmentModel().markRequiredData(session, this);
	}
}
