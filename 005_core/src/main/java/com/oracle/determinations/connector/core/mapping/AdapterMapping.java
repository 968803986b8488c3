/*
 * Maps entity ids to EntityMapping objects for one mapping type, in insertion order, and works out
 * which table holds the mapping's context record. getRootTableId prefers an explicit context-table
 * target and otherwise falls back to the table of the entity whose id is global. Each
 * EntityMapping is built with a back-reference to this AdapterMapping.
 */
package com.oracle.determinations.connector.core.mapping;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One adapter mapping of a rulebase: the entities of one mapping type, each mapped to a table.
 * Entities are kept in the order they were added.
 */
public class AdapterMapping
{
	private static final String GLOBAL_ENTITY_ID = "global";

	private final MappingType type;
	private final String contextTableTarget;
	private final String relToIdentity;
	/**
	 * LinkedHashMap keeps add order; re-adding an entity id keeps that id's original position,
	 * while the value becomes the new EntityMapping.
	 */
	private final LinkedHashMap<String, EntityMapping> entities = new LinkedHashMap<String, EntityMapping>();

	/**
	 * @param optional whether the mapping was marked optional; this connector reads every mapping
	 *        the same way
	 */
	public AdapterMapping(MappingType type, boolean optional, String contextTableTarget, String relToIdentity)
	{
		this.type = type;
		this.contextTableTarget = contextTableTarget;
		this.relToIdentity = relToIdentity;
	}

	/**
	 * Adds the mapping of an entity to a table. A second mapping for the same entity replaces the
	 * first.
	 */
	public EntityMapping addEntity(String entityId, String tableName)
	{
		// A replaced EntityMapping leaves the map, but any reference a caller kept still points
		// back at this AdapterMapping.
		EntityMapping mapping = new EntityMapping(this, entityId, tableName);
		entities.put(entityId, mapping);
		return mapping;
	}

	public EntityMapping getEntity(String entityId)
	{
		return entities.get(entityId);
	}

	public List<EntityMapping> getEntities()
	{
		// A new list on each call, so callers may change it without affecting the mapping.
		return new ArrayList<EntityMapping>(entities.values());
	}

	public boolean containsEntity(String entityId)
	{
		return entities.containsKey(entityId);
	}

	public boolean isEmpty()
	{
		return entities.isEmpty();
	}

	public MappingType getType()
	{
		return type;
	}

	/**
	 * The mapping of the rulebase's global entity, or null if the global entity is not mapped.
	 */
	public EntityMapping getGlobalEntityMapping()
	{
		return entities.get(GLOBAL_ENTITY_ID);
	}

	/**
	 * The table the mapping's context record is read from: the context-table-target when one is
	 * given, otherwise the table of the global entity.
	 */
	public String getRootTableId()
	{
		// Example: with contextTableTarget "ctx" the result is "ctx" even if global is mapped;
		// with it null and global mapped to table T the result is T; with neither, null.
		if (contextTableTarget != null)
			return contextTableTarget;
		EntityMapping global = getGlobalEntityMapping();
		return (global != null) ? global.getTableName() : null;
	}

	/**
	 * The name of the identity table's relationship that links this mapping's root record to the
	 * identity record, or null.
	 */
	public String getRelToIdentity()
	{
		return relToIdentity;
	}
}
