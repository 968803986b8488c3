/*
 * Screen exception raised when a decision report's context instance does not exist.
 */
package com.oracle.determinations.interview.engine.exceptions;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

public class InvalidDecisionReportScreenContext extends ScreenException {

	private static final long serialVersionUID = -8560325970289057121L;

	public InvalidDecisionReportScreenContext(InterviewInstanceIdentifier context) {
		// The context is rendered with toString(), so a null context throws a NullPointerException
		// while the message is built.
		super("Invalid context for decision report screen. Entity instance '" + context.toString() + "' does not exist");
	}

	public InvalidDecisionReportScreenContext(InterviewInstanceIdentifier context, Throwable cause) {
		super("Invalid context for decision report screen. Entity instance '" + context.toString() + "' does not exist", cause);
	}

}
