/*
 * Three fixed policy constants, each a pair of flags read by the data contract check. Because the
 * constructor is private, no other combination exists, so enforcing mandatory controls while
 * ignoring rule events cannot be asked for.
 */
package com.oracle.determinations.interview.engine;

/**
 * How much of a screen's data contract {@link InterviewSession#setDynamicScreenData} enforces once
 * the submitted data is applied: the mandatory controls, and the error and warning rule events.
 */
public final class DataContractOptions {

	/** Mandatory controls and rule events are both checked. */
	public static final DataContractOptions ENFORCE_ALL = new DataContractOptions(false, false);
	/** Mandatory controls may stay empty; rule events are still checked. */
	public static final DataContractOptions IGNORE_MANDATORY = new DataContractOptions(true, false);
	/** Neither mandatory controls nor rule events are checked. */
	public static final DataContractOptions IGNORE_MANDATORY_EVENTS = new DataContractOptions(true, true);

	private final boolean ignoreMandatory;
	private final boolean ignoreEvents;

	/**
	 * With only these three instances and no equals override, options can be compared by
	 * reference.
	 */
	private DataContractOptions(boolean ignoreMandatory, boolean ignoreEvents) {
		this.ignoreMandatory = ignoreMandatory;
		this.ignoreEvents = ignoreEvents;
	}

	public boolean isIgnoreMandatory() {
		return this.ignoreMandatory;
	}

	public boolean isIgnoreEvents() {
		return this.ignoreEvents;
	}
}
