/*
 * Wraps a single session so that registration can hand it to each plugin created for that session;
 * the reference is fixed at construction and may be null.
 */
package com.oracle.determinations.interview.engine.plugins;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.util.plugins.RegisterArgs;

/**
 * Register arguments that pass the interview session a plugin is instantiated for.
 */
public class InterviewSessionRegisterArgs implements RegisterArgs {

	private final InterviewSession session;

	public InterviewSessionRegisterArgs(InterviewSession session) {
		this.session = session;
	}

	public InterviewSession getSession() {
		return this.session;
	}
}
