package com.oracle.determinations.engine;

/**
 * Value of one relationship held by an EntityInstance. isComplete and isTarget return Object so
 * they can carry unknown or temporal values. Containment relationships must store an
 * EntityInstanceList.
 */
public interface EntityInstanceCollection {
	
	/**
	 * Returns all known target instances that have a value of true/temporal
	 * for the containment operation. 
	 * @return list of containment real targets
	 */
	public Iterable<EntityInstance> trueTargets();

	/**
	 * Returns whether we know about all targets with true or temporal values
	 * for the containment operation
	 * @return TRUE if we know about them all or UNKNOWN if we don't
	 */
	public Object isComplete();
	
	/**
	 * Returns the boolean value that this collection/list has for containing the given target
	 * @param target should not be null
	 * @return may return a temporal value
	 */
	public Object isTarget(EntityInstance target);
	
	/**
	 * Returns an updated collection where the given target is no longer considered a target
	 * @param target should not be null
	 * @return updated collection, may be a new object or the same object if no change required
	 */
	public EntityInstanceCollection withoutTarget(EntityInstance target);
	
	/**
	 * @param other comparison
	 * @return true if other has same attributes and target list (i.e. order is important)
	 */
	public boolean isEquivalent(EntityInstanceCollection other);
}
