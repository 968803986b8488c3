/*
 * Reports a relationship id that is absent from the rulebase; the two remaining superclass
 * arguments are null, so only the id is carried.
 */
package com.oracle.determinations.interview.engine.data.error;

import java.io.Serializable;

public class UnknownRelationshipError extends LocalAbstractRelationshipError  implements Serializable{
    
    private static final long serialVersionUID = 1353046390594918000L;

    public UnknownRelationshipError(String id) {
        super("Relationship with id '" + id + "' does not exist in the rulebase.", id, null, null);
    }

}
