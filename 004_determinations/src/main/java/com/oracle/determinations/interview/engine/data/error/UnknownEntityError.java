/*
 * Reports an entity id that is absent from the rulebase, passing null to the superclass in place
 * of an instance name.
 */
package com.oracle.determinations.interview.engine.data.error;

import java.io.Serializable;

public class UnknownEntityError extends LocalAbstractEntityError implements Serializable{
	private static final long serialVersionUID = -529169717187342659L;
	public UnknownEntityError(String entityId) {
		super("The rulebase does not contain entity: " + entityId, entityId, null) ;
	}
	
}
