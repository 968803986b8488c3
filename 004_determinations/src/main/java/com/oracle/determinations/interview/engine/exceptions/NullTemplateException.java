/*
 * Document-generation failure for a missing or empty template, with a fixed reason.
 */
package com.oracle.determinations.interview.engine.exceptions;

public class NullTemplateException extends DocumentGenerationException {

	private static final long serialVersionUID = -809388804038341541L;
	String documentName;

	public NullTemplateException(String documentName) {
		// The same name is stored as the superclass's documentId and here as documentName.
		super(documentName, "Either no template was provided or the provided template was empty");
		this.documentName = documentName;
	}

	public String getDocumentName() {
		return documentName;
	}
}
