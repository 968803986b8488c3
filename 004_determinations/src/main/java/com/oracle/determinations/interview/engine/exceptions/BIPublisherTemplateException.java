/*
 * Reports a problem in a named template, with the template name and a reason folded into the
 * message.
 */
package com.oracle.determinations.interview.engine.exceptions;

public class BIPublisherTemplateException extends InterviewEngineException
{

	private static final long serialVersionUID = -3111627905000288256L;

	public BIPublisherTemplateException(String templateName, String reason) {
		super("Error in template '" + templateName + ". ' Reason: " + reason);
	}

	public BIPublisherTemplateException(String templateName, String reason, Throwable cause) {
		super("Error in template '" + templateName + ". ' Reason: " + reason, cause);
	}

	public BIPublisherTemplateException(String templateName, Throwable cause) {
		// The reason is taken from cause.getMessage(), so cause must be non-null.
		super("Error in template '" + templateName + "'. Reason: " + cause.getMessage(), cause);
	}
}
