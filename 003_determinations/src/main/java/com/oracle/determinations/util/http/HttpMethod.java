/*
 * Request methods, each with a flag telling whether a body may be sent. Only POST, PUT and PATCH
 * report true, so GET, DELETE, LIST and the others report false.
 */
package com.oracle.determinations.util.http;

/**
 * HTTP request methods. LIST is not a standard method; it is sent as its own method name by the
 * Apache strategy and as POST with an override header by the java.net strategy.
 */
public enum HttpMethod {
    GET(false),
    POST(true),
    PUT(true),
    DELETE(false),
    PATCH(true),
    OPTIONS(false),
    HEAD(false),
    LIST(false);

    private final boolean requestBody;

    HttpMethod(boolean requestBody) {
        this.requestBody = requestBody;
    }

    /**
     * @return true if a request with this method may carry a payload
     */
    public boolean allowsRequestBody() {
        return requestBody;
    }
}
