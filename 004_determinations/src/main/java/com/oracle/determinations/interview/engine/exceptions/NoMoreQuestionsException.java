package com.oracle.determinations.interview.engine.exceptions;

import com.oracle.determinations.interview.engine.InterviewGoal;

/**
 * Thrown when an the user is requesting interaction when the goal is unknown, but we
 * can't determine the next question.
 */
public class NoMoreQuestionsException extends InterviewEngineException {

	private static final long serialVersionUID = -6604276749487112754L;
	String goalInstanceId;
	
	public NoMoreQuestionsException(InterviewGoal goal) {
		this(goal, null);
	}

	public NoMoreQuestionsException(InterviewGoal goal, Throwable cause) {
		// The goal must not be null, since its id is read to build the message.
		super("No next question could be determined for goal '" + goal.getId() + "'.", cause);

		// We can't throw the exception if the goal IS known
		assert !goal.isKnown() : "Of course there's no next question, the goal is known!";
		this.goalInstanceId = goal.getId();
	}
	
	public String getGoalId() {
		return this.goalInstanceId;
	}
	
}
