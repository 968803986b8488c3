package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when an invalid transcript version is encountered.
 */
@SuppressWarnings("serial")
public class InvalidTranscriptVersion extends RuntimeException {
	
	/**
	 * Constructor.
	 * @param version The invalid version string.
	 */
	public InvalidTranscriptVersion(String version) {
		// The version is embedded as given; a null version shows as "null".
		super("Invalid transcript version: " + version);
	}
}
