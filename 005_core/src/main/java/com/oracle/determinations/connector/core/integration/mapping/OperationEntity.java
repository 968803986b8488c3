/*
 * Describes one mapped entity in an operation tree. Because OperationEntity is itself an
 * OperationProperty, its properties list can hold nested entities next to attributes and
 * references, which is how the tree nests.
 */
package com.oracle.determinations.connector.core.integration.mapping;

import java.util.List;

/**
 * A mapped entity of an operation: its table name, entity id, the containment relationship that
 * holds it (null for a top-level entity) and its properties.
 */
public class OperationEntity extends OperationProperty {
    private final String entityId;
    private final String containmentRelationshipName;
    private final String containmentRelationshipId;
    private final List<OperationProperty> properties;

    public OperationEntity(String name, String entityId, String containmentRelationshipName, String containmentRelationshipId, List<OperationProperty> properties) {
        super(name);
        this.entityId = entityId;
        this.containmentRelationshipName = containmentRelationshipName;
        this.containmentRelationshipId = containmentRelationshipId;
        // The list is stored as given, not copied, so later changes by the caller show through
        // getProperties and isEmpty.
        this.properties = properties;
    }

    public String getEntityId() {
        return this.entityId;
    }

    public String getContainmentRelationshipName() {
        return this.containmentRelationshipName;
    }

    public String getContainmentRelationshipId() {
        return this.containmentRelationshipId;
    }

    public List<OperationProperty> getProperties() {
        return this.properties;
    }

    public boolean isEmpty() {
        // Requires a non-null properties list, since this calls into it.
        return this.properties.isEmpty();
    }
}
