/*
 * Holds fixed limits for data: an integer range, a maximum file name length and a set of
 * characters not allowed in file names, each set once by the constructor and read through getters.
 */
package com.oracle.determinations.connector.core.servicecloud;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds data-related limits: integer range, file name length and invalid file name characters.
 */
public class DataConstraints {

	private final long minIntegerValue;
	private final long maxIntegerValue;
	private final int maxFileNameLength;
	private final Set<Character> filenameInvalidChars;

	public DataConstraints(long minIntegerValue, long maxIntegerValue, int maxfileNameLength,
			String filenameInvalidChars) {
		this.minIntegerValue = minIntegerValue;
		this.maxIntegerValue = maxIntegerValue;
		this.maxFileNameLength = maxfileNameLength;

		// Each character becomes one set entry, so repeated characters collapse and an empty
		// string gives an empty set; for example "/:/" yields two entries.
		this.filenameInvalidChars = new HashSet<>(filenameInvalidChars.length());
		for (char ch : filenameInvalidChars.toCharArray()) {
			this.filenameInvalidChars.add(ch);
		}
	}

	public long getIntegerMinValue() {
		return minIntegerValue;
	}

	public long getIntegerMaxValue() {
		return maxIntegerValue;
	}

	public int getMaxFileNameLength() {
		return maxFileNameLength;
	}

	public Set<Character> getFilenameInvalidChars() {
		return filenameInvalidChars;
	}
}
