/*
 * Checked exception thrown by Base64.decode, carrying the decoder's IllegalArgumentException as
 * its cause.
 */
package com.oracle.determinations.util;

/**
 * Thrown when text to be decoded is not valid Base64.
 */
public class InvalidBase64DataException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidBase64DataException(String message, Throwable cause) {
        super(message, cause);
    }
}
