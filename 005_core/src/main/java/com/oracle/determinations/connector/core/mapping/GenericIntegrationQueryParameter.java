/*
 * Value holder with getters only, linking an entity and attribute id to a data field name and to
 * the position of a query parameter.
 */
package com.oracle.determinations.connector.core.mapping;

public class GenericIntegrationQueryParameter
{
	private String entityId;
	private String attributeId;
	private String fieldName;
	/**
	 * Parsed with Integer.parseInt from the param element's index attribute.
	 */
	private int paramIdx;

	public GenericIntegrationQueryParameter(String entityId, String attributeId, String fieldName, int paramIdx)
	{
		this.entityId = entityId;
		this.attributeId = attributeId;
		this.fieldName = fieldName;
		this.paramIdx = paramIdx;
	}

	public String getEntityId()
	{
		return entityId;
	}

	public String getAttributeId()
	{
		return attributeId;
	}

	public String getFieldName()
	{
		return fieldName;
	}
	
	public int getParamIdx()
	{
		return paramIdx;
	}

}
