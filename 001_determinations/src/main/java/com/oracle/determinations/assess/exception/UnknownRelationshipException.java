package com.oracle.determinations.assess.exception;

/**
 * An exception occurred while attempting to manipulate a relationship 
 * that does not exist in a specified determinations entity
 * 
 */
public class UnknownRelationshipException extends AssessException
{
    private static final long serialVersionUID = 1L;

    /**
     * The entity is passed first, but the message names the relationship first.
     */
    public UnknownRelationshipException(String sEntityId, String sRelationshipId)
    {
        super("Relationship '" + sRelationshipId + 
              "' does not exist in entity '" + sEntityId + "'.");
    }
}
