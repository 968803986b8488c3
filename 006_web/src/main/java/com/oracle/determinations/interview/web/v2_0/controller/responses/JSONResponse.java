/*
 * Sends a JSON object as the response body with a status code and the application/json MIME type.
 * Every constructor ends in the two-argument one, which also sets no-cache, no-store headers.
 */
package com.oracle.determinations.interview.web.v2_0.controller.responses;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.json.JSONDataWriter;
import com.oracle.determinations.util.json.JSONObject;

import java.util.Arrays;

/**
 * A JSON response body.
 *
 */
public final class JSONResponse extends Response {
	
	private final JSONObject json;
	private final int statusCode;
	
	/**
	 * Defaults the status to 200.
	 */
	public JSONResponse(JSONObject json) {
		this(json, 200);
	}
	
	public JSONResponse(JSONObject json, int statusCode) {
		this.json = json;
		this.statusCode = statusCode;
		
		// make sure the client also does not cache the data
		CacheControl.NO_CACHE_NO_STORE.asHeaders(this);
	}
	
	/**
	 * Wraps the single error in a one-element list so the shared error writer can render it under
	 * "errors".
	 */
	public JSONResponse(SessionContext sCtx, com.oracle.determinations.interview.engine.data.error.Error e, int statusCode) {
		this(new JSONObject().put("errors", JSONDataWriter.writeErrors(sCtx, Arrays.asList(e))), statusCode);
	}
	
	/**
	 * Builds a one-entry errors payload by hand, with the same message filling both message and
	 * rawMessage.
	 */
	public static JSONResponse buildError(String message, String type, int statusCode) {
		JSONObject obj = new JSONObject();
		obj.append("errors", new JSONObject()
				.put("message", message)
				.put("rawMessage", message)
				.put("type", type));
		return new JSONResponse(obj, statusCode);
	}
	
	public JSONObject getJson() {
		return json;
	}
	
	@Override
	public String getMimeType() {
		return "application/json";
	}

	@Override
	public int getResponseCode() {
		return statusCode;
	}
	
}
