/*
 * Callbacks for interview lifecycle points: start, resume, screen rendering, data change, submit,
 * checkpoint, restart and exit. Sessions and screens are passed as the mobile wrapper types, and
 * every method may throw any Exception.
 */
package com.oracle.determinations.mobile.event;

import com.oracle.determinations.mobile.model.InterviewScreen;
import com.oracle.determinations.mobile.model.InterviewSession;

/**
 * Handles interview event calls.
 */
public interface InterviewEventListener {

	void onStartInterview(final InterviewSession session) throws Exception;

	void onResumeInterview(final InterviewSession session) throws Exception;

	void beforeRenderScreen(final InterviewScreen screen) throws Exception;

	void onDataChange(final InterviewScreen screen) throws Exception;

	void onInterviewSubmit(final InterviewSession session) throws Exception;

	/**
	 * Receives the raw snapshot bytes rather than a session wrapper.
	 */
	void onCheckpoint(final byte[] snapshot) throws Exception;

	void onRestart() throws Exception;

	void onExit(String message) throws Exception;
}
