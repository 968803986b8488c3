/*
 * The message quotes the endpoint type, so the log shows which type the mapping named; a null type
 * appears as 'null' through string concatenation.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping.exceptions;

/**
 * The mapping is for an endpoint type other than Service Cloud.
 */
public class InvalidMappingTypeException extends MappingException
{
    private static final long serialVersionUID = 3315409466735409226L;

    /**
     * @param endpointType the endpoint type named by the mapping
     */
    public InvalidMappingTypeException(String endpointType)
    {
        super("Mapping endpoint type '" + endpointType + "' is not supported by the Service Cloud connector");
    }
}
