/*
 * Builds its whole message in the constructor from the namespace, the deployment name and the
 * services.
 */
package com.oracle.determinations.interview.engine.exceptions;

import com.oracle.determinations.util.configuration.DeploymentService;

import java.util.EnumSet;

/**
 * Thrown when no deployment of the given name, activated for any of the given services, exists in
 * the namespace.
 */
public class RulebaseNotFoundException extends InterviewEngineException {

	private static final long serialVersionUID = -4722470158215846349L;

	public RulebaseNotFoundException(String namespace, String name, EnumSet<DeploymentService> services) {
		// A null or empty namespace is left out of the message, and the services are printed in
		// EnumSet's bracketed list form.
		super("No deployment named '" + name + "'" + (namespace != null && !namespace.isEmpty() ? " in namespace '" + namespace + "'" : "")
				+ " is active for " + services + ".");
	}
}
