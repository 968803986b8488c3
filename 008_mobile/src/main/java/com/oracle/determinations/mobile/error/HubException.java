/*
 * Carries the message and cause of a failed hub request, with the hub's own error code appended
 * when one is given.
 */
package com.oracle.determinations.mobile.error;

/**
 * Checked exception for a failed request to the hub. The two token exceptions extend it, so a
 * 401 raised inside a request is passed on as it is rather than wrapped.
 */
public class HubException extends Exception {
    public HubException(String message) {
        super(message);
    }

    public HubException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The hub's internal error code is added to the message, e.g. "Bad request : no such
     * deployment (OPA-1234)".
     */
    public HubException(String message, String internalCode) {
        // With a null code the message stays exactly as given.
        super(internalCode == null ? message : message + " (" + internalCode + ")");
    }
}
