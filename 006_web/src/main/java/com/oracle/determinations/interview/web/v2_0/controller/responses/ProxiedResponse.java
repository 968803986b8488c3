/*
 * Passes on the status code, raw bytes and content type taken from another HTTP response,
 * unchanged.
 */
package com.oracle.determinations.interview.web.v2_0.controller.responses;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A response with arbitrary data that is proxied directly from another HTTP response.
 *
 */
public class ProxiedResponse extends Response {
	
	private final int statusCode;
	private final byte[] content;
	private final String contentType;
	
	public ProxiedResponse(int statusCode, byte[] content, String contentType) {
		this.statusCode = statusCode;
		this.content = content;
		this.contentType = contentType;
	}
	
	/**
	 * Each call wraps the same byte array in a new stream starting at position zero, so the
	 * content can be read more than once.
	 */
	public InputStream getContent() {
		return new ByteArrayInputStream(content);
	}
	
	@Override
	public String getMimeType() {
		return contentType;
	}

	@Override
	public int getResponseCode() {
		return statusCode;
	}
	
}
