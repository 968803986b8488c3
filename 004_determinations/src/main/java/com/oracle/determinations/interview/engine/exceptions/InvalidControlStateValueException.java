/*
 * Reports an invalid control-state attribute value. The message names the control-state type, the
 * attribute, the instance as entityId[instanceName] and the reason.
 */
package com.oracle.determinations.interview.engine.exceptions;

public class InvalidControlStateValueException extends InterviewEngineException {

	private static final long serialVersionUID = 4998294486848995932L;

	public InvalidControlStateValueException(String attrId, String entityId, String instanceName, String controlStateType, String reason) {
		super("The value of " + controlStateType + " attribute '" + attrId + "' in '" + entityId + "[" + instanceName + "]' is invalid. Reason: " + reason);
	}
	
}
