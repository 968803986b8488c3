package com.oracle.determinations.interview.engine.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class serves as the parent class for all the interview controls that can contain one or more
 * child controls (including other container controls).
 */
@SuppressWarnings("unchecked")
public abstract class GroupInterviewControl extends InterviewControl implements InterviewControlContainer {
    /**
     * Children in insertion order. Subclasses change this list directly.
     */
    protected final ArrayList<InterviewControl> controls = new ArrayList();

    public List<InterviewControl> getControls() {
        // A read-only view that still reflects later changes to controls.
        return Collections.unmodifiableList(controls);
    }

    void addControl(InterviewControl ctrl) {
        controls.add(ctrl);
    }

    void deleteControl(InterviewControl ctrl) {
        controls.remove(ctrl);
    }

    public InterviewControl findControl(String id) {
        return InterviewScreen.findControlByID(this, id);
    }

	public String toString() {
		return getClass() + " { controlTemplate = " + controlTemplate + " ; context = " + getContext() + " }";
	}
}
