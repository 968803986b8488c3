/*
 * Immutable record of one received response for instrumentation: the status code, the reason text
 * and the body bytes, all set once by the constructor. The payload array is stored and returned as
 * the same reference without a copy, so a write to it by any holder is seen by all others.
 */
package com.oracle.determinations.util.http.instrumentation;

/**
 * Instrumentation event that corresponds to a received HTTP response. This event will be logged to
 * the active instrumentation context once for every response read.
 */
public class HttpResponseReceivedEvent implements HttpClientInstrumentationEvent {

    private final int responseCode;
    private final String responseMessage;
    private final byte[] payload;

    public HttpResponseReceivedEvent(int responseCode, String responseMessage, byte[] payload) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.payload = payload;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * Returns the body of the response, or null if it had none. Note that the payload bytes should
     * not be modified.
     */
    public byte[] getPayload() {
        return payload;
    }
}
