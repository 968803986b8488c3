package com.oracle.determinations.interview.engine.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * Base class for grouping controls into a unified element that can be acted on as one 
 * entity. Examples include the {@link EntityInstanceInterviewControl} and {@link 
 * EntityGroupInterviewControl} classes. These classes maintain children controls
 * in a one to many relationship.
 * </p>
 */
public abstract class GroupInterviewControl extends InterviewControl implements InterviewControlContainer {

	/**
	 * The list of child controls
	 */
	protected final ArrayList<InterviewControl> controls = new ArrayList<InterviewControl>();
	
	/**
	 * Read-only view of the live list, so later adds and deletes show through it.
	 */
	@Override
	public List<InterviewControl> getControls() {
		return Collections.unmodifiableList(this.controls);
	}
	
	void addControl(InterviewControl ctrl) {
		controls.add(ctrl);
	}
	
	
	/**
	 * Removes the first equal control. A control that is not present is ignored.
	 */
	void deleteControl(InterviewControl ctrl) {
		controls.remove(ctrl);
	}
	
	@Override
	public InterviewControl findControl(String id) {
		return InterviewScreen.findControlByID(this, id);
	}
	
	@Override
	public String toString() {
		return this.getClass() + " { controlTemplate = " + this.controlTemplate + " ; context = " + this.getContext() + " }";
	}

}
