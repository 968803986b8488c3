package com.oracle.determinations.assess.exception;

/**
 * An exception occurred while attempting to manipulate an attribute 
 * that does not exist in a specified determinations entity
 * 
 */
public class UnknownAttributeException extends AssessException
{
    private static final long serialVersionUID = 1L;

    /**
     * The entity is passed first, but the message names the attribute first.
     */
    public UnknownAttributeException(String sEntityId, String sAttributeId)
    {
        super("Attribute '" + sAttributeId + 
              "' does not exist in entity '" + sEntityId + "'.");
    }
}
