package com.oracle.determinations.interview.engine.exceptions;

/**
 * The user interview can contain attachments - if these do not exist, and
 * someone tries to access them, this is thrown.
 */
public class NoSuchAttachmentException extends InterviewEngineException {

	/**
	 * The numeric id is kept only inside the message text.
	 */
	public NoSuchAttachmentException(int attachmentId) {
		super("The specified attachment does not exist in the session: " + attachmentId);
	}
}
