package com.oracle.determinations.assess.exception;

/**
 * An exception occurred while attempting to manipulate an entity 
 * that does not exist in the specified {@code RuntimeObjectSet}
 * 
 */
public class UnknownEntityException extends AssessException
{
    private static final long serialVersionUID = 1L;

    public UnknownEntityException(String sEntityId)
    {
        // Entity "e" gives: Entity 'e' does not exist.
        super("Entity '" + sEntityId + "' does not exist.");
    }
}
