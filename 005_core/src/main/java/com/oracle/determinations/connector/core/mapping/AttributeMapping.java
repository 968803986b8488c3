/*
 * Holds one attribute-to-field mapping and finds the engine attribute for it. It pairs its own
 * attribute ID with the entity ID of the entity mapping that contains it.
 */
package com.oracle.determinations.connector.core.mapping;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Rulebase;

/**
 * The mapping of an attribute to a field of its entity's table.
 */
public class AttributeMapping
{
	private final EntityMapping containingEntityMapping;
	private final String attributeId;
	private final String fieldName;
	private final boolean loadAfterSubmit;

	/**
	 * Package-private: outside the package, these are made only through
	 * EntityMapping.addAttribute, which passes itself as the containing mapping.
	 */
	AttributeMapping(EntityMapping containingEntityMapping, String attributeId, String fieldName, boolean loadAfterSubmit)
	{
		this.containingEntityMapping = containingEntityMapping;
		this.attributeId = attributeId;
		this.fieldName = fieldName;
		this.loadAfterSubmit = loadAfterSubmit;
	}

	public String getAttributeId()
	{
		return attributeId;
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public boolean isLoadAfterSubmit()
	{
		return loadAfterSubmit;
	}

	public EntityMapping getContainingEntityMapping()
	{
		return containingEntityMapping;
	}

	public Attribute getAttributeForMapping(Rulebase rulebase)
	{
		// Looks the attribute up by its own ID within the containing entity's ID. What a miss
		// returns is up to the rulebase.
		return rulebase.getAttribute(attributeId, containingEntityMapping.getEntityId());
	}
}
