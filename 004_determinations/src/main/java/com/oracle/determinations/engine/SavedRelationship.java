package com.oracle.determinations.engine;

/**
 * Holder class for saving a relationship.
 */
final class SavedRelationship {

    /**
     * Saved instance.
     */
    public final EntityInstance instance;

    /**
     * Saved relationship.
     */
    public final Relationship relationship;

    /**
     * Saved value.
     */
    public final EntityInstanceCollection value;

    /**
     * The references are stored as given, with no null checks, and the collection is not copied.
     */
    public SavedRelationship(EntityInstance instance, Relationship relationship, EntityInstanceCollection value) {
        this.instance = instance;
        this.relationship = relationship;
        this.value = value;
    }
}
