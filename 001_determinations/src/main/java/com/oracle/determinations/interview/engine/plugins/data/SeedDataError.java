/*
 * A generic error that also carries the offending attribute name and value, both fixed at
 * construction.
 */
package com.oracle.determinations.interview.engine.plugins.data;

import com.oracle.determinations.interview.engine.data.error.GenericError;

/**
 * An error in the seed data given to a new or resumed interview. The attribute (or relationship)
 * name and the value that could not be set are kept for the error message templates.
 */
public class SeedDataError extends GenericError {

	private static final long serialVersionUID = -7316233707402549863L;

	private final String attributeName;
	/**
	 * Held as Object so that a seed value of any type fits; it is stored as given and may be null.
	 */
	private final Object value;

	/**
	 * The message and code go to the generic error; the other two are only stored here.
	 */
	public SeedDataError(String message, String messageCode, String attributeName, Object value) {
		super(message, messageCode);
		this.attributeName = attributeName;
		this.value = value;
	}

	public String getAttributeName() {
		return this.attributeName;
	}

	public Object getValue() {
		return this.value;
	}
}
