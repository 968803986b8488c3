/*
 * Document-generation failure that keeps the document id for callers and builds its message from
 * that id and an optional reason.
 */
package com.oracle.determinations.interview.engine.exceptions;

public class DocumentGenerationException extends InterviewEngineException {

	private static final long serialVersionUID = 5131430099671453688L;
	/**
	 * Set by every constructor; getDocumentId returns it.
	 */
	private String documentId = null;

	public DocumentGenerationException(String documentId, String reason) {
		super(buildMessage(documentId, reason));
		this.documentId = documentId;
	}

	public DocumentGenerationException(String documentId, String reason, Throwable cause) {
		super(buildMessage(documentId, reason), cause);
		this.documentId = documentId;
	}

	public DocumentGenerationException(String documentId, Throwable cause) {
		this(documentId, null, cause);
	}

	private static String buildMessage(String documentId, String reason) {
		// ("doc", null) gives "Can not generate document: doc"; ("doc", "bad") gives "Can not
		// generate document: doc. Reason: bad".
		return "Can not generate document: " + documentId + (reason != null ? ". Reason: " + reason : "");
	}

	public String getDocumentId() {
		return this.documentId;
	}
}
