/*
 * Base of the mapping read errors; both constructors pass straight to RuntimeException, the second
 * keeping the underlying failure as the cause for stack traces.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping.exceptions;

/**
 * The connector mapping of a rulebase can not be read. Unchecked, so mapping readers can throw it
 * from members that declare nothing.
 */
public class MappingException extends RuntimeException
{
    private static final long serialVersionUID = -4466393409394718032L;

    public MappingException(String message)
    {
        super(message);
    }

    public MappingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
