/*
 * Immutable value pairing a field id with a type name. Equality uses both, so parameters can be
 * compared and used as set or map keys.
 */
package com.oracle.determinations.connector.core.integration.mapping;

import java.util.Objects;

/**
 * A parameter of a query operation: the field it is matched against and its attribute type name.
 */
public class OperationQueryParameter {
    private final String id;
    private final String type;

    public OperationQueryParameter(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return this.id;
    }

    public String getType() {
        return this.type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means a subclass instance never equals a plain one, and
        // Objects.equals lets either field be null.
        if (o == null || getClass() != o.getClass()) return false;
        OperationQueryParameter that = (OperationQueryParameter) o;
        return Objects.equals(id, that.id) && Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type);
    }
}
