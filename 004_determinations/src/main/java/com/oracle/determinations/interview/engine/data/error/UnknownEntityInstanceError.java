/*
 * Reports an entity instance that cannot be found, naming both its entity id and its instance name
 * in the message.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import java.io.Serializable;

public class UnknownEntityInstanceError extends LocalAbstractEntityError  implements Serializable{
	     
    private static final long serialVersionUID = -3235096339005635541L;

	public UnknownEntityInstanceError(String entityId, String entityName) {
		super("Can not find entity instance '" + entityId + "["+ entityName + "]'.", entityId, entityName) ;
	}
	
    /**
     * Takes the entity id and instance name from the identifier, so entity "child" with name "c1"
     * gives Can not find entity instance 'child[c1]'.
     */
    public UnknownEntityInstanceError(InterviewInstanceIdentifier context) {
        this(context.getEntityId(), context.getInstanceName());
    }
    
}
