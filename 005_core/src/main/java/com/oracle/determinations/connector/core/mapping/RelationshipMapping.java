/*
 * Records one relationship-to-link mapping, made only through EntityMapping.addRelationship. It
 * finds the engine relationship and the target entity mapping on every call rather than keeping
 * them.
 */
package com.oracle.determinations.connector.core.mapping;

import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;

/**
 * The mapping of a relationship of an entity to a link of its table. The target entity's mapping
 * (and with it the target table) is looked up when asked for, so it may be added to the adapter
 * mapping after this one.
 */
public class RelationshipMapping
{
	private final EntityMapping sourceMapping;
	private final String relationshipId;
	private final String linkName;
	private final String targetEntityId;

	RelationshipMapping(EntityMapping sourceMapping, String relationshipId, String linkName, String targetEntityId)
	{
		this.sourceMapping = sourceMapping;
		this.relationshipId = relationshipId;
		this.linkName = linkName;
		this.targetEntityId = targetEntityId;
	}

	public String getRelationshipId()
	{
		return relationshipId;
	}

	public String getLinkName()
	{
		return linkName;
	}

	public EntityMapping getSourceMapping()
	{
		return sourceMapping;
	}

	/**
	 * @return the mapping of the target entity in the same adapter mapping, or null if it is not mapped
	 */
	public EntityMapping getTargetEntityMapping()
	{
		// Goes through the source mapping's AdapterMapping, so the result is whatever is mapped
		// for the target ID at the time of the call.
		return sourceMapping.getAdapterMapping().getEntity(targetEntityId);
	}

	public Relationship getRelationshipForMapping(Rulebase rulebase)
	{
		// The relationship is looked up within the source entity's ID, not the target's.
		return rulebase.getRelationship(relationshipId, sourceMapping.getEntityId());
	}
}
