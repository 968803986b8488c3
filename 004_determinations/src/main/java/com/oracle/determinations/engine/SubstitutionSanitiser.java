/*
 * Maps one raw string to a replacement string through a single method.
 */
package com.oracle.determinations.engine;

public interface SubstitutionSanitiser {
	public String sanitise(String rawValue);
}
