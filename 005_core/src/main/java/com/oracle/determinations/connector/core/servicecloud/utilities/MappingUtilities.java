package com.oracle.determinations.connector.core.servicecloud.utilities;

import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.RelationshipMapping;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubRelationship;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubTable;

/**
 * Utilities that help in extract mapping information
 */
public class MappingUtilities {
	
	/**
	 * @param mapping
	 * @param entity
	 * @return the mapping found, or throws an error
	 */
	public static HubTable getTableForMapping(ConnectorMapping mapping, EntityMapping entity) {
		// A missing table becomes an OPA-RN-104 error, so this method never returns null.
		HubTable table = mapping.getHubTable(entity.getTableName());
		if (table == null) {
			throw new ServiceCloudConnectorError("OPA-RN-104", "Cannot find hub table mapping for entity '" + entity.getEntityId() + "'.");
		}
		return table;
	}
		
	/**
	 * @param mapping the mapping to search in
	 * @param attribute the attribute to search for
	 * @return the field that matches, or throws an error
	 */
	public static HubField getFieldForMapping(ConnectorMapping mapping, AttributeMapping attribute) {
		// The table comes from the entity that contains the attribute, not from the attribute
		// itself.
		HubTable table = mapping.getHubTable(attribute.getContainingEntityMapping().getTableName());
		HubField field = null;
		if (table == null) {
			throw new ServiceCloudConnectorError("OPA-RN-104", "Cannot find hub table mapping for entity '" + attribute.getContainingEntityMapping().getEntityId() + "'.");
		}
		// The field lookup runs only once the table is found. A missing field raises the same
		// OPA-RN-104 code with an attribute message.
		field = table.getField(attribute.getFieldName());
		if (field == null) {
			throw new ServiceCloudConnectorError("OPA-RN-104", "Cannot find hub field mapping for attribute '" + attribute.getAttributeId() + "'.");
		}
		return field;
	}
	
	/**
	 * @param mapping
	 * @param relationship
	 * @return the relationship mapping that matched, or error if no match could be found
	 */
	public static HubRelationship getRelForMapping(ConnectorMapping mapping, RelationshipMapping relationship) {
		// Relationships are looked up on the source entity's table, by link name rather than by
		// relationship id.
		HubTable table = mapping.getHubTable(relationship.getSourceMapping().getTableName());
		HubRelationship hubRelationship = null;
		if (table == null) {
			throw new ServiceCloudConnectorError("OPA-RN-104", "Cannot find hub table mapping for Intelligent Advisor entity '" + relationship.getSourceMapping().getEntityId() + "'.");
		}
		hubRelationship = table.getRelByName(relationship.getLinkName());
		if (hubRelationship == null) {
			throw new ServiceCloudConnectorError("OPA-RN-104", "Cannot find hub relationship mapping for Intelligent Advisor relationship '" + relationship.getRelationshipId() + "' mapped to '" + relationship.getLinkName() + "'");
		}
		return hubRelationship;
	}
	
	/**
	 * 
	 * @param mapping 
	 * @return Identity Primary Key name
	 */
	public static String getIdentityPK(ConnectorMapping mapping){
		// Expects the identity root table to be in the mapping. There is no null check here, so a
		// missing table is not turned into an OPA-RN-104 error.
		HubTable globalIdentityTable = mapping.getHubTable
		(mapping.getIdentityMapping().getRootTableId());
		return globalIdentityTable.getPrimaryKey().getName();
	}
	
	/**
	 * 
	 * @param mapping 
	 * @param tableID the id of the table
	 * @return Primary Key name of the given table
	 */
	public static String getPK(ConnectorMapping mapping, String tableID){
		return mapping.getHubTable(tableID).getPrimaryKey().getName();
	}
	
	/**
	 * Return the foreign key allowing us to match an Input record with its Identity
	 * @param mapping the connector mapping 
	 * @return FK name
	 */
	public static String getInputFK(ConnectorMapping mapping){
		HubTable globalIdentityTable = mapping.getHubTable
				(mapping.getIdentityMapping().getRootTableId());
		HubTable globalInputTable = mapping.getHubTable
				(mapping.getInputMapping().getRootTableId());
		// When the input and identity roots are the same table (same name and namespace), an input
		// record is its own identity record, so the primary key serves as the link.
		if(globalIdentityTable.getName().equals(globalInputTable.getName()) && globalIdentityTable.getNamespace().equals(globalInputTable.getNamespace()))
			return globalIdentityTable.getPrimaryKey().getName();
		else{
			// Otherwise the foreign key comes from the relationship on the identity table whose
			// name the input mapping gives.
			String relName = mapping.getInputMapping().getRelToIdentity();
			return globalIdentityTable.getRelByName(
					relName).getForeignKeyField();	
		}
	}
}
