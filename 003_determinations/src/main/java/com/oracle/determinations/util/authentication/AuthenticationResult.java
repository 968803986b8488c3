/*
 * Immutable pair of a status and a user name, set once by the constructor. Neither value is
 * checked, so matching a FAILED status with a null name is up to whoever builds it.
 */
package com.oracle.determinations.util.authentication;

/**
 * The outcome of an authentication attempt and the user it authenticated.
 */
public class AuthenticationResult {

    private final AuthenticationStatus status;
    private final String userName;

    public AuthenticationResult(AuthenticationStatus status, String userName) {
        this.status = status;
        this.userName = userName;
    }

    public AuthenticationStatus getStatus() {
        return this.status;
    }

    /**
     * @return the authenticated user, or null when authentication failed
     */
    public String getUserName() {
        return this.userName;
    }
}
