package com.oracle.determinations.interview.engine.exceptions;

/**
 * Any situation in which we attempt to assert the next goal, but there are no more
 * available will result in this throw.
 */
public class GoalExhaustionException extends InterviewEngineException
{

	private static final long serialVersionUID = -8287037655138879736L;

	/**
	 * Unchecked like the other engine exceptions, so code that asserts goals need not declare it.
	 */
	public GoalExhaustionException(String string) {
		super(string);
	}

	public GoalExhaustionException(String string, Throwable t) {
		super(string, t);
	}

	public GoalExhaustionException(Throwable t) {
		super(t);
	}

}
