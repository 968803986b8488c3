/*
 * Contract for operation models: each has method tells whether the matching getter has something
 * to return.
 */
package com.oracle.determinations.connector.core.integration.mapping;

/**
 * The request and response of an operation; either may be absent.
 */
public interface OperationModel {
    boolean hasRequest();

    OperationProperty getRequest();

    boolean hasResponse();

    OperationProperty getResponse();
}
