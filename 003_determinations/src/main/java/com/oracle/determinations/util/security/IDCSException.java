/*
 * Checked exception for identity-service token failures, optionally carrying a LocalizableMessage
 * describing a recognized error.
 */
package com.oracle.determinations.util.security;

import com.oracle.determinations.util.localization.LocalizableMessage;

public class IDCSException extends Exception {

	private static final long serialVersionUID = -6612343119543752413L;
	
	/**
	 * Set only by the message-and-LocalizableMessage constructor; the other two constructors leave
	 * it null.
	 */
	final LocalizableMessage knownErrorMsg;
	
	public IDCSException(String message) {
		super(message);
		this.knownErrorMsg = null;
	}
	
	public IDCSException(String message, LocalizableMessage knownErrorMsg) {
		super(message);
		this.knownErrorMsg = knownErrorMsg;
	}
	
	public IDCSException(String message, Throwable cause) {
		super(message, cause);
		this.knownErrorMsg = null;
	}

	public LocalizableMessage getKnownErrorMsg() {
		return knownErrorMsg;
	}
}
