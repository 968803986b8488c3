/*
 * Two-valued outcome that AuthenticationResult carries beside the user name.
 */
package com.oracle.determinations.util.authentication;

/**
 * Outcome of an authentication attempt.
 */
public enum AuthenticationStatus {
    OK,
    FAILED
}
