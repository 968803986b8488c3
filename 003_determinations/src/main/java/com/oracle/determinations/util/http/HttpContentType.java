/*
 * Each constant pairs the Content-Type sent with a request body with the Accept value expected
 * back; POST has a null accept type.
 */
package com.oracle.determinations.util.http;

/**
 * Content types for {@link HttpClientRequestBuilder#withContentType(HttpContentType)}: the type of
 * the request body and, where one is expected, the type accepted in the response.
 */
public enum HttpContentType {
    /** An HTML form post */
    POST("application/x-www-form-urlencoded", null),
    /** A SOAP 1.1 message */
    XML_UTF8("text/xml; charset=utf-8", "text/xml");

    /**
     * The full header value, including any charset parameter, as in "text/xml; charset=utf-8".
     */
    private final String requestType;
    private final String acceptType;

    HttpContentType(String requestType, String acceptType) {
        this.requestType = requestType;
        this.acceptType = acceptType;
    }

    public String getRequestType() {
        return requestType;
    }

    /**
     * @return the Accept header value, or null to send none
     */
    public String getAcceptType() {
        return acceptType;
    }
}
