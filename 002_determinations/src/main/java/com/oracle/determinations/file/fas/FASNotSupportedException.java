package com.oracle.determinations.file.fas;

import com.oracle.determinations.file.FileStoreException;

/**
 * May be thrown if the FAS client is absent.
 * 
 */
public class FASNotSupportedException extends FileStoreException {

	private static final long serialVersionUID = -2548334057379840089L;
	private static final String MESSAGE = "Use of File Attachment Service is not supported in this environment.";

	/**
	 * Thrown by FASFileStore when its client factory class cannot be loaded. The message is always
	 * the same.
	 */
	public FASNotSupportedException() {
		super(MESSAGE);
	}

}
