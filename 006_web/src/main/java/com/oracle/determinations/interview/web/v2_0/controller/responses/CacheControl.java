/*
 * Maps each caching policy to fixed header name and value pairs; asHeaders copies them onto a
 * Response through setHeader, so any header already set there under the same name is replaced.
 */
package com.oracle.determinations.interview.web.v2_0.controller.responses;

/**
 * Caching policies, each applied to a response as the HTTP headers that express it.
 *
 */
public enum CacheControl {
	
	/**
	 * Neither the client nor a proxy may keep or reuse the response.
	 */
	NO_CACHE_NO_STORE(new String[][] {
		{"Cache-Control", "no-cache, no-store, must-revalidate"},
		{"Pragma", "no-cache"},
		{"Expires", "0"}});
	
	private final String[][] headers;
	
	private CacheControl(String[][] headers) {
		this.headers = headers;
	}
	
	public void asHeaders(Response response) {
		for (String[] header : headers) {
			response.setHeader(header[0], header[1]);
		}
	}
}
