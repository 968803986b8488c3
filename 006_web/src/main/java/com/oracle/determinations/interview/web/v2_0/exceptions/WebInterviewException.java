/*
 * Unchecked exception that is also an interview error. The wrapping constructor reuses the cause's
 * message. isRelated always answers false, so this error never matches a single control.
 */
package com.oracle.determinations.interview.web.v2_0.exceptions;

import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

/**
 * A failure while serving a web interview request. It is also an interview {@link Error}, so it can
 * be reported in an error payload.
 */
public class WebInterviewException extends RuntimeException implements Error {

	private static final long serialVersionUID = -4370928311263408735L;

	public WebInterviewException(String message) {
		super(message);
	}

	public WebInterviewException(Exception cause) {
		super(cause.getMessage(), cause);
	}

	@Override
	public boolean isRelated(InterviewControl ctrl) {
		return false;
	}
}
