/*
 * Property with only a name; its class alone marks it as the audit reports part.
 */
package com.oracle.determinations.connector.core.integration.mapping;

/**
 * The audit reports sent with an output request.
 */
public class OperationAuditReports extends OperationProperty {
    public OperationAuditReports(String name) {
        super(name);
    }
}
