/*
 * Base of the runtime's responses: subclasses give the MIME type and status code, while the header
 * map is shared state that callers fill through setHeader and read back through getHeaders.
 */
package com.oracle.determinations.interview.web.v2_0.controller.responses;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A response of the interview runtime, written to the client by the host: its body type, status
 * and the headers to send with it.
 *
 */
public abstract class Response {
	
	private final Map<String, String> headers = new LinkedHashMap<>();
	
	public abstract String getMimeType();
	
	public abstract int getResponseCode();
	
	/**
	 * Setting a header again replaces its value.
	 */
	public void setHeader(String name, String value) {
		headers.put(name, value);
	}
	
	/**
	 * The headers in the order they were first set.
	 */
	public Map<String, String> getHeaders() {
		// A read-only view of the live map, so headers set later still show through it.
		return Collections.unmodifiableMap(headers);
	}
}
