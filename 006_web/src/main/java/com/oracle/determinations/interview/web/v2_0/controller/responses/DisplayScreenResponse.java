/*
 * Holds a page body with its MIME type and status code, all fixed at construction, and marks the
 * page uncacheable by writing the no-cache headers into the inherited header map.
 */
package com.oracle.determinations.interview.web.v2_0.controller.responses;

/**
 * A rendered page, such as the HTML page that hosts a JSON interview.
 *
 */
public final class DisplayScreenResponse extends Response {
	
	private final String mimeType;
	private final String content;
	private final int statusCode;
	
	/**
	 * The superclass header map is created before this body runs, so the cache headers can already
	 * be set from the constructor.
	 */
	public DisplayScreenResponse(String mimeType, String content, int statusCode) {
		this.mimeType = mimeType;
		this.content = content;
		this.statusCode = statusCode;
		
		// the page carries the state of the session, so it must not be cached either
		CacheControl.NO_CACHE_NO_STORE.asHeaders(this);
	}
	
	public String getContent() {
		return content;
	}
	
	@Override
	public String getMimeType() {
		return mimeType;
	}

	@Override
	public int getResponseCode() {
		return statusCode;
	}
	
}
