/*
 * Immutable mapping of one field to an attribute, carrying the attribute id and type name as plain
 * strings for callers to interpret.
 */
package com.oracle.determinations.connector.core.integration.mapping;

/**
 * A mapped attribute: the field name, the attribute id and the attribute's type name.
 */
public class OperationAttribute extends OperationProperty {
    private final String attributeId;
    private final String attributeType;

    /**
     * The field name is passed to OperationProperty as the property name.
     */
    public OperationAttribute(String name, String attributeId, String attributeType) {
        super(name);
        this.attributeId = attributeId;
        this.attributeType = attributeType;
    }

    public String getAttributeId() {
        return this.attributeId;
    }

    public String getAttributeType() {
        return this.attributeType;
    }
}
