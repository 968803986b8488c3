package com.oracle.determinations.util.http.instrumentation;

/**
 * Instrumentation event that corresponds to a completed HTTP request (before execution). This event
 * will be logged to the active instrumentation context before every HTTP request.
 */
public class HttpRequestPreparedEvent implements HttpClientInstrumentationEvent {

    private final String method;
    private final String uri;
    private final byte[] payload;

    public HttpRequestPreparedEvent(String method, String uri, byte[] payload) {
        this.method = method;
        this.uri = uri;
        // The array is stored without copying, so later changes to the caller's array show through
        // getPayload.
        this.payload = payload;
    }

    public String getMethod() {
        return method;
    }

    public String getURI() {
        return uri;
    }

    /**
     * Returns an HTTP payload associated with the request (e.g. the payload of a POST). If the
     * request does not have a payload, null is returned. Note that the payload bytes should not be
     * modified.
     */
    public byte[] getPayload() {
        return payload;
    }
}
