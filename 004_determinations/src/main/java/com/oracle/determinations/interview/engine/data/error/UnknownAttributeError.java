/*
 * Builds an error naming an attribute id that is unknown in a given entity. The two EntityInstance
 * constructors wrap the instance in an InterviewInstanceIdentifier and delegate, so every path
 * reaches the superclass with the same message text.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import java.io.Serializable;

public class UnknownAttributeError extends LocalAbstractAttributeError implements Serializable{
    private static final long serialVersionUID = 1991434785748458979L;
    
	public UnknownAttributeError(String attributeId, EntityInstance inst) {
		this(attributeId, new InterviewInstanceIdentifier(inst));
	}
    
	public UnknownAttributeError(String attributeId, EntityInstance inst, String messageCode) {
		this(attributeId, new InterviewInstanceIdentifier(inst), messageCode);
	}
	
	public UnknownAttributeError(String attributeId, InterviewInstanceIdentifier context) {
		// For attribute "age" in entity "person", the message reads Unknown attribute 'age' in
		// entity 'person'.
		super("Unknown attribute '" + attributeId + "' in entity '" + context.getEntityId() + "'", attributeId, context);
	}
    
	public UnknownAttributeError(String attributeId, InterviewInstanceIdentifier context, String messageCode) {
		super("Unknown attribute '" + attributeId + "' in entity '" + context.getEntityId() + "'", attributeId, context, messageCode);
	}
}
