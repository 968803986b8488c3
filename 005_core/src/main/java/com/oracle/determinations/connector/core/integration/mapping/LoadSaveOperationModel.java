/*
 * Immutable OperationModel holding the request and response entity trees, where a null tree means
 * that side is absent.
 */
package com.oracle.determinations.connector.core.integration.mapping;

/**
 * A load or save operation: the entity tree sent and the entity tree returned. A load has only a
 * response.
 */
public class LoadSaveOperationModel implements OperationModel {
    private final OperationEntity request;
    private final OperationEntity response;

    public LoadSaveOperationModel(OperationEntity request, OperationEntity response) {
        this.request = request;
        this.response = response;
    }

    @Override
    public boolean hasRequest() {
        // The has methods test only for null, so pass null rather than an empty OperationEntity to
        // mark a side absent; an empty entity still counts as present.
        return this.request != null;
    }

    @Override
    public OperationEntity getRequest() {
        return this.request;
    }

    @Override
    public boolean hasResponse() {
        return this.response != null;
    }

    @Override
    public OperationEntity getResponse() {
        return this.response;
    }
}
