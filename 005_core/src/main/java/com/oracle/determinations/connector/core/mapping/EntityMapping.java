/*
 * Collects, for one entity, its attribute and relationship mappings in the order they were added,
 * plus an optional query, row limit and attachment settings that are set after construction.
 * addAttribute and addRelationship make the child mappings, each with a back reference to this
 * one. Readers get new lists each time, and attributes are split by whether they load after
 * submit. Target entity mappings are not stored here: they are reached through the shared
 * AdapterMapping.
 */
package com.oracle.determinations.connector.core.mapping;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Rulebase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The mapping of one entity to a table: its attributes to fields, its relationships to links and,
 * for queried entities, the query that selects its rows.
 */
public class EntityMapping
{
	private final AdapterMapping adapterMapping;
	private final String entityId;
	private final String tableName;
	/**
	 * Null until setTableQuery is called.
	 */
	private QueryExpression tableQuery;
	/**
	 * Starts at -1, the no-limit value, until setQueryLimit stores another.
	 */
	private int queryLimit = -1;
	/**
	 * Keeps mappings in the order they were added, so the list getters return them in that order.
	 * A repeated ID replaces the old mapping but keeps its first position.
	 */
	private final LinkedHashMap<String, AttributeMapping> attributes = new LinkedHashMap<String, AttributeMapping>();
	private final LinkedHashMap<String, RelationshipMapping> relationships = new LinkedHashMap<String, RelationshipMapping>();
	private String attachmentsFieldName;
	private String attachmentsTypeName;

	EntityMapping(AdapterMapping adapterMapping, String entityId, String tableName)
	{
		this.adapterMapping = adapterMapping;
		this.entityId = entityId;
		this.tableName = tableName;
	}

	public AdapterMapping getAdapterMapping()
	{
		return adapterMapping;
	}

	public String getEntityId()
	{
		return entityId;
	}

	public String getTableName()
	{
		return tableName;
	}

	public QueryExpression getTableQuery()
	{
		return tableQuery;
	}

	public void setTableQuery(QueryExpression tableQuery)
	{
		this.tableQuery = tableQuery;
	}

	/**
	 * @return the most rows a query of this table may return, or -1 for no limit
	 */
	public int getQueryLimit()
	{
		return queryLimit;
	}

	public void setQueryLimit(int queryLimit)
	{
		this.queryLimit = queryLimit;
	}

	public void addAttribute(String attributeId, String fieldName, boolean loadAfterSubmit)
	{
		// A second call with the same attributeId replaces the mapping. For example, adding "a",
		// then "b", then "a" again gives the order a, b, holding the newer "a".
		attributes.put(attributeId, new AttributeMapping(this, attributeId, fieldName, loadAfterSubmit));
	}

	/**
	 * The target table is that of the target entity's own mapping.
	 */
	public void addRelationship(String relationshipId, String linkName, String targetEntityId, String targetTableName)
	{
		// Only the target entity ID is kept. RelationshipMapping finds the target mapping through
		// the adapter mapping each time it is asked.
		relationships.put(relationshipId, new RelationshipMapping(this, relationshipId, linkName, targetEntityId));
	}

	public void setFileAttachmentsConfig(String fieldName, String typeName)
	{
		// The field name and type name are always set together. A null field name leaves
		// getFileAttachmentsFieldName returning null.
		attachmentsFieldName = fieldName;
		attachmentsTypeName = typeName;
	}

	/**
	 * @return the list field file attachments are written to, or null if the table takes none
	 */
	public String getFileAttachmentsFieldName()
	{
		return attachmentsFieldName;
	}

	public String getFileAttachmentsTypeName()
	{
		return attachmentsTypeName;
	}

	/**
	 * @return the attributes mapped for loading or saving, without those loaded after submit
	 */
	public List<AttributeMapping> getAttributes()
	{
		// Sized for all attributes as an upper bound. Each call builds a new list, so callers may
		// change it without touching the map.
		List<AttributeMapping> result = new ArrayList<AttributeMapping>(attributes.size());
		for (AttributeMapping attr : attributes.values())
			if (!attr.isLoadAfterSubmit())
				result.add(attr);
		return result;
	}

	/**
	 * @return the attributes read back from the table once the data has been submitted
	 */
	public List<AttributeMapping> getAfterSubmitAttributes()
	{
		// Tests the same flag as getAttributes with the opposite result, so every mapping lands in
		// exactly one of the two lists.
		List<AttributeMapping> result = new ArrayList<AttributeMapping>();
		for (AttributeMapping attr : attributes.values())
			if (attr.isLoadAfterSubmit())
				result.add(attr);
		return result;
	}

	public AttributeMapping getAttributeMapping(String attributeId)
	{
		return attributes.get(attributeId);
	}

	public List<RelationshipMapping> getRelationships()
	{
		// Copied so that callers cannot change the map through the returned list.
		return new ArrayList<RelationshipMapping>(relationships.values());
	}

	public RelationshipMapping getRelationshipMapping(String relationshipId)
	{
		return relationships.get(relationshipId);
	}

	public Entity getEntityForMapping(Rulebase rulebase)
	{
		// Looks the entity up by ID in the given rulebase. What a miss returns is up to the
		// rulebase.
		return rulebase.getEntity(entityId);
	}
}
