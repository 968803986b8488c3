/*
 * Immutable record of one attribute value as seen in one entity instance, compared by value:
 * equality and hashing cover the instance identifier, the attribute name and the value together.
 */
package com.oracle.determinations.interview.engine.data.event;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import java.io.Serializable;

public final class AttributeInstance  implements Serializable{
    private final InterviewInstanceIdentifier ctx;
    private final String attrName;
    private final Object value;
    
    private static final long serialVersionUID = -1801205115679968580L;

    AttributeInstance(InterviewInstanceIdentifier ctx, String attrName, Object value){
            this.ctx = ctx;
            this.attrName=attrName;
            this.value = value;
    }
    
    
    @Override
    public boolean equals(Object obj) {
    	if(obj instanceof AttributeInstance) {
    		AttributeInstance inst2 = (AttributeInstance)obj;
    		// Two non-null values compare with equals; if either is null, the == test lets a null
    		// value match only another null.
    		if(this.value != null && inst2.value != null) {
    			return ctx.equals(inst2.ctx) && value.equals(inst2.value) && attrName.equals(inst2.attrName);
    		}
    		return value == inst2.value && ctx.equals(inst2.ctx) && attrName.equals(inst2.attrName); 
    	}
    	return super.equals(obj); 
    }
    
    
    @Override
    public int hashCode() {
    	// A null value adds 0, which matches equals treating two null values as equal, so equal
    	// records hash alike.
    	return attrName.hashCode() + ctx.hashCode() + (value != null ? value.hashCode() : 0) + 1; 
    }

	public InterviewInstanceIdentifier getEntityInstanceId() {
		return ctx;
	}

	public String getAttributeName() {
		return attrName;
	}

	public Object getValue() {
		return value;
	}
    
    
}
