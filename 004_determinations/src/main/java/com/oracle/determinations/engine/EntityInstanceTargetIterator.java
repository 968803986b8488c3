package com.oracle.determinations.engine;

import java.util.Iterator;

/**
 * An iterator over the entity instances of a set, containing information on the target of the instance.
 */
public interface EntityInstanceTargetIterator extends Iterator<EntityInstance>
{
    
    /**
     * A value indicating whether the current instance is a true, false or uncertain member of the relationship, or null.
     * @return the "is target" status.
     */
    public Object isTarget();

}
