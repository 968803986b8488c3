/*
 * Checked exception for permission errors, carrying a message and optionally a cause.
 */
package com.oracle.determinations.mobile.error;

public class HubPermissionException extends Exception {
    public HubPermissionException(String message) {
        super(message);
    }

    public HubPermissionException(String message, Throwable cause) {
        super(message, cause);
    }
}
