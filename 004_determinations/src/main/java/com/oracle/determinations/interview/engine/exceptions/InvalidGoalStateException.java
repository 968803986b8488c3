/*
 * Unchecked interview exception carrying only a message about goal state.
 */
package com.oracle.determinations.interview.engine.exceptions;

public class InvalidGoalStateException extends InterviewEngineException
{

	private static final long serialVersionUID = 5006355313616966557L;

	public InvalidGoalStateException(String msg) {
		super(msg);
	}

}
