/*
 * Holds the request side of a query operation: a named property that carries a table name and a
 * list of query parameters.
 */
package com.oracle.determinations.connector.core.integration.mapping;

import java.util.List;
import java.util.Objects;

public class OperationQuery extends OperationProperty {
    private String tableName;
    private List<OperationQueryParameter> parameters;

    public OperationQuery(String name, String tableName, List<OperationQueryParameter> parameters) {
        super(name);
        this.tableName = tableName;
        this.parameters = parameters;
    }

    public String getTableName() {
        return this.tableName;
    }

    public List<OperationQueryParameter> getParameters() {
        return this.parameters;
    }

    /**
     * Equality and hash use only the parameter list, so two queries that differ in name or table
     * name still compare equal. The parameter list must be non-null for equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OperationQuery that = (OperationQuery) o;
        return parameters.equals(that.parameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(parameters);
    }
}
