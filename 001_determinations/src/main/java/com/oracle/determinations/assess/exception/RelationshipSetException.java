package com.oracle.determinations.assess.exception;

/**
 * An exception occurred while attempting to create a new relationship binding
 * on a {@code RuntimeEntityInstance}
 * 
 */
public class RelationshipSetException extends AssessException
{
    public RelationshipSetException(String sRelationshipId,
                              String sEntityId,
                              String sReason)
    {
        // No cause is kept. Relationship "r", entity "e" and reason "x" give: Can not set
        // relationship 'r' in entity 'e'. Reason: x
        super("Can not set relationship '" + sRelationshipId + 
              "' in entity '" + sEntityId + "'. Reason: " + sReason);
    }
}
