/*
 * Screen exception whose message names an existing instance as entityId[instanceName].
 */
package com.oracle.determinations.interview.engine.exceptions;

public class DuplicateEntityInstanceException extends ScreenException {

	private static final long serialVersionUID = 2050294575641212260L;

	public DuplicateEntityInstanceException(String entityId, String instanceName) {
		super("Entity instance '" + entityId + "[" + instanceName + "]' already exists.");
	}
	
}
