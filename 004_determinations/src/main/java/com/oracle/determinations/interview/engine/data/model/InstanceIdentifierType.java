package com.oracle.determinations.interview.engine.data.model;

/**
 * Defines how an interview instance is identified.
 * Instance Name - Identified by instance name.
 * Identifying Attribute - Identified by the identifying attribute
 * of the entity.
 * Identifying relationship - Identified by relationships.
 *
 */
public enum InstanceIdentifierType {
	/**
	 * Declaration order fixes the ordinal() values, so reordering changes them.
	 */
	InstanceName, IdentifyingAttribute, IdentifyingRelationship;
}
