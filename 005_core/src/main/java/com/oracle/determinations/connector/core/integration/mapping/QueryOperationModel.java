/*
 * Pairs a query request with its response entity. The request is built from the table name and
 * parameters passed in, and both sides always report as present.
 */
package com.oracle.determinations.connector.core.integration.mapping;

import java.util.List;

public class QueryOperationModel implements OperationModel {
    private OperationQuery request;
    private OperationEntity response;

    private String entityId;
    private String tableName;

    /**
     * The request is named "query_" plus the table name. For example, table "Claim" gives the name
     * "query_Claim". OperationParser passes the response entity's id as entityId.
     */
    public QueryOperationModel(String entityId, String tableName, List<OperationQueryParameter> requestParameters, OperationEntity response) {
        this.request = new OperationQuery("query_" + tableName, tableName, requestParameters);
        this.response = response;
        this.entityId = entityId;
        this.tableName = tableName;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Always true, unlike load/save models. getResponse still returns whatever response was passed
     * in.
     */
    @Override
    public boolean hasRequest() {
        return true;
    }

    @Override
    public OperationQuery getRequest() {
        return request;
    }

    @Override
    public boolean hasResponse() {
        return true;
    }

    @Override
    public OperationEntity getResponse() {
        return response;
    }
}
