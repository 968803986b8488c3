package com.oracle.determinations.assess.exception;

/**
 * 
 * The {@code UnknownEntityInstanceException} exception indicates
 *         that a reference was made to an entity instance that does not exist.
 */
public class UnknownEntityInstanceException extends AssessException
{
    public UnknownEntityInstanceException(String sInstIdentifier)
    {
        // The identifier is quoted as passed, e.g. Entity instance 'p1' does not exist.
        super("Entity instance '" + sInstIdentifier + "' does not exist.");
    }
}
