/*
 * Holds the outcome of restoring an interview session. A successful restore carries the session,
 * its goal, app data, warnings and an empty error list. A failed restore carries only errors and
 * warnings, and leaves the session, goal and app data null.
 */
package com.oracle.determinations.interview.engine;

import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class RestoredSession {

	private final InterviewSession session;
	private final InterviewGoal goal;
	private final JSONObject appData;
	private final List<Warning> warnings;
	private final List<Error> errors;

	public RestoredSession(InterviewSession session, InterviewGoal goal, List<Warning> warnings, JSONObject appData) {
		this.session = session;
		this.goal = goal;
		this.appData = appData;
		this.warnings = warnings;
		// A successful restore reports an empty, mutable error list rather than null.
		this.errors = new ArrayList<>(0);
	}
	
	public RestoredSession(List<Error> errors, List<Warning> warnings) {
		this.warnings = warnings;
		this.errors = errors;
		this.session = null;
		this.goal = null;
		this.appData = null;
	}

	public InterviewSession getSession() {
		return this.session;
	}

	public InterviewGoal getGoal() {
		return this.goal;
	}
	
	/**
	 * Only valid after a successful restore. With the error constructor the goal is null, and this
	 * throws NullPointerException.
	 */
	public InterviewScreen getScreen() {
		return this.goal.getScreen();
	}

	public JSONObject getAppData() {
		return this.appData;
	}

	public List<Warning> getWarnings() {
		return this.warnings;
	}
	
	public List<Error> getErrors() {
		return this.errors;
	}
}
