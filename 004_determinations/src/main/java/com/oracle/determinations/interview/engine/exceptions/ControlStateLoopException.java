/*
 * Unchecked interview exception that carries only a caller-supplied message.
 */
package com.oracle.determinations.interview.engine.exceptions;

public class ControlStateLoopException extends InterviewEngineException {

	private static final long serialVersionUID = -5257878561306265781L;

	public ControlStateLoopException(String message) {
		super(message);
	}

}
