/*
 * Reports a missing resource in a rulebase and keeps both identifiers for callers.
 */
package com.oracle.determinations.interview.engine.exceptions;

public class MissingRulebaseResourceException extends InterviewEngineException {

	private static final long serialVersionUID = 8495946472777546326L;
	private String rbIdentifier;
	private String resource;

	public MissingRulebaseResourceException(String rbIdentifier, String resource) {
		// Delegates with a null cause, so both constructors build the same message text.
		this(rbIdentifier, resource, null);
	}

	public MissingRulebaseResourceException(String rbIdentifier, String resource, Throwable cause) {
		// For resource "x" in rulebase "rb", the message is "Resource 'x' does not exist in
		// rulebase 'rb'."
		super("Resource '" + resource + "' does not exist in rulebase '" + rbIdentifier + "'.", cause);
		this.rbIdentifier = rbIdentifier;
		this.resource = resource;
	}

	public String getRulebaseIdentifier() {
		return rbIdentifier;
	}

	public String getResource() {
		return resource;
	}

}
