/*
 * Reports a failed attempt to create an entity instance, folding the entity id, instance name and
 * reason into one message, with an optional underlying cause.
 */
package com.oracle.determinations.assess.exception;

/**
 * An exception occurred while attempting to create a new
 * {@code RuntimeEntityInstance}
 * 
 *
 */
public class EntityInstanceCreationException extends AssessException
{

    public EntityInstanceCreationException(String sEntityId,
                                                 String sInstanceName,
                                                 String sReason)
    {
        // Passes a null cause, so this form gives the same message text but chains no exception.
        this(sEntityId, sInstanceName, sReason, null);
    }

    public EntityInstanceCreationException(String sEntityId,
                                                 String sInstanceName,
                                                 String sReason,
                                                 Throwable oException)
    {
        // Entity "person", instance "p1" and reason "duplicate" give "Can not create entity
        // instance 'person[p1]'. Reason: duplicate".
        super("Can not create entity instance '" + sEntityId + 
              "[" + sInstanceName + "]'. Reason: " + sReason,
              oException);
    }
}
