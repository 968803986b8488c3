package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

/**
 * Represents an event fired when an answer in Chat Mode is applied once a user has answered the question.
 *
 */
public class ChatAnswerAppliedEvent implements SessionContextInstrumentationEvent
{
	private final SessionContext context;
	private final String ctrlID;
	/**
	 * A false value means the answer was not applied successfully, so listeners can tell outcomes
	 * apart.
	 */
	private final boolean success;

	/**
	 * ctrlID names the answered control and is stored as given.
	 */
	public ChatAnswerAppliedEvent(SessionContext context, String ctrlID, boolean success)
	{
		this.context = context;
		this.ctrlID = ctrlID;
		this.success = success;
	}

	@Override
	public SessionContext getContext()
	{
		return context;
	}

	public String getCtrlID()
	{
		return ctrlID;
	}

	public boolean isSuccess()
	{
		return success;
	}

}
