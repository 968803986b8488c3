/*
 * Base of every operation model part, carrying only an immutable name; subclasses add their own
 * ids and pass the name on through this constructor.
 */
package com.oracle.determinations.connector.core.integration.mapping;

/**
 * A named part of an operation model: an attribute, a contained entity, a reference, an
 * attachment group, the audit reports or a query.
 */
public class OperationProperty {
    private final String name;

    public OperationProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
