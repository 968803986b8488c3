/*
 * Signals a rejected refresh token, which means a fresh login is needed.
 */
package com.oracle.determinations.mobile.error;

/**
 * The hub refused the refresh token (HTTP 401): the person has to log in again.
 */
public class InvalidRefreshTokenException extends HubException {
    public InvalidRefreshTokenException(String message) {
        super(message);
    }
}
