/*
 * Reports an upload group missing from an entity; both names go only into the message text, since
 * the superclass receives nothing else.
 */
package com.oracle.determinations.interview.engine.data.error;

import java.io.Serializable;

public class UnknownUploadGroupError extends GenericError  implements Serializable{
    
    private static final long serialVersionUID = -5809074767243100059L;

    public UnknownUploadGroupError(String groupName, String entityId) {
        super("The rulebase does not contain upload \"" + groupName +"\" in entity \"" + entityId + "\"");
    }
}
