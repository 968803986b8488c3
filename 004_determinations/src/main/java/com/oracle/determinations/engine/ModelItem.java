package com.oracle.determinations.engine;

/**
 * The ModelItem interface defines common methods implemented by model item
 * types.
 */
public interface ModelItem
{
    /**
     * Returns the short name of the item.
     *
     * @return the short name
     */
    public String getName();

    /**
     * Returns the owner of the item if it is a child of an entity, otherwise
     * returns null.
     *
     * @return the owning entity, or null if the item is not an entity child
     */
    public Entity getEntity();

    /**
     * Returns true if the item is publicly visible, and false if the item is designated as a private item.
     *
     * @return true if publicly visible, and false if private
     */
    public boolean hasPublicName();

    /**
     * Determines whether this item can be loaded externally.
     *
     * @return true if this item can be loaded externally, and false
     *         otherwise
     */
    public boolean canLoadExternally();
}
