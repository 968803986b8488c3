/*
 * Turns FAS failures into FASException: one method scans a reply body for known error text, and
 * the other wraps a thrown exception with a prefix naming its type. FASFileStore uses the first on
 * every text reply and the second in every catch block, so request failures reach its callers as
 * FASException.
 */
package com.oracle.determinations.file.fas;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.HttpHostConnectException;

public class FASExceptionFactory {

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private FASExceptionFactory() {
    }

    /**
     * Checks the phrases in order and throws on the first one found, so a reply holding both
     * "Connection refused" and "server" gets the refusal message. A reply with none of them
     * returns normally. The response must not be null, since contains is called on it.
     */
    public static void validateFASResponse(String response) throws FASException {
        if (response.contains("site credential problem")) {
            throw new FASException("Site credentials error returned by FAS host: " + response);
        } else if (response.contains("UnknownHostException")) {
            throw new FASException("Connection error occurred while connecting to FAS host: " + response);
        } else if (response.contains("Connection refused")) {
            throw new FASException("Connection refusal occurred while connecting to FAS host: " + response);
        } else if (response.contains("server")) {
            throw new FASException("Unknown server error returned by FAS host: " + response);
        }
    }

    public static FASException buildFASConnectionException(Exception ex) {
        // Exceptions that are already FASException, including those thrown by validateFASResponse
        // inside a try block, pass through unchanged and keep their own message.
        if (ex instanceof FASException) {
            return (FASException) ex;
        }

        String messagePrefix = "Unexpected error occurred when connecting to FAS: ";
        // The subclass checks must come before the IOException test because
        // HttpHostConnectException, UnknownHostException and ClientProtocolException are all
        // IOExceptions. For example, a SocketTimeoutException falls through to the I/O prefix.
        if (ex instanceof HttpHostConnectException) {
            messagePrefix = "Host connection exception occurred when connecting to FAS: ";
        } else if (ex instanceof UnknownHostException) {
            messagePrefix = "Unknown host exception occurred when connecting to FAS: ";
        } else if (ex instanceof ClientProtocolException) {
            messagePrefix = "Client protocol exception occurred when connecting to FAS: ";
        } else if (ex instanceof IOException) {
            messagePrefix = "I/O exception occurred when connecting to FAS: ";
        }

        return new FASException(messagePrefix + ex.getMessage(), ex);
    }
}
