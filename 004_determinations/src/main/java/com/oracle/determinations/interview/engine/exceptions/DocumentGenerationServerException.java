/*
 * Document-generation failure that also records a server URL.
 */
package com.oracle.determinations.interview.engine.exceptions;

public class DocumentGenerationServerException extends DocumentGenerationException {

	private static final long serialVersionUID = 8902093016968685928L;
	String serverUrl;

	public DocumentGenerationServerException(String docId, String serverUrl) {
		// The URL is passed as the reason, so the message ends with ". Reason: " followed by the
		// URL.
		super(docId, serverUrl);
		this.serverUrl = serverUrl;
	}

	public DocumentGenerationServerException(String docId, String serverUrl, Throwable t) {
		super(docId, serverUrl, t);
		this.serverUrl = serverUrl;
	}

	public String getServerUrl() {
		return serverUrl;
	}

}
