/*
 * Signals that the hub rejected the access token, or that no token remains.
 */
package com.oracle.determinations.mobile.error;

/**
 * The hub refused the access token (HTTP 401), or there is no token left to send.
 */
public class InvalidAccessTokenException extends HubException {
    public InvalidAccessTokenException(String message) {
        super(message);
    }
}
