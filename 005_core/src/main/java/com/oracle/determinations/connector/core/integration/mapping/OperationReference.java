/*
 * Immutable description of a non-containment relationship. It identifies the target by table name
 * and containment link name strings, not by an OperationEntity object.
 */
package com.oracle.determinations.connector.core.integration.mapping;

/**
 * A mapped relationship that is not a containment: the link name, the relationship id, the target
 * entity's table name and the link name of the containment that holds the target (null if the
 * target is top-level).
 */
public class OperationReference extends OperationProperty {
    private final String relationshipId;
    private final String targetEntityName;
    private final String targetContainmentName;

    /**
     * Like OperationEntity's containment fields, a null targetContainmentName marks a top-level
     * target, so the two can be matched by name.
     */
    public OperationReference(String name, String relationshipId, String targetEntityName, String targetContainmentName) {
        super(name);
        this.relationshipId = relationshipId;
        this.targetEntityName = targetEntityName;
        this.targetContainmentName = targetContainmentName;
    }

    public String getRelationshipId() {
        return this.relationshipId;
    }

    public String getTargetEntityName() {
        return this.targetEntityName;
    }

    public String getTargetContainmentName() {
        return this.targetContainmentName;
    }
}
