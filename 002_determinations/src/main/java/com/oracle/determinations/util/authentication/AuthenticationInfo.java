/*
 * Pairs a result with an absolute expiry time, computed once at construction from the wall clock.
 */
package com.oracle.determinations.util.authentication;

/**
 * A cached authentication result with the time it stops being valid.
 */
public class AuthenticationInfo {

    private final AuthenticationResult result;
    private final long expiresAt;

    /**
     * @param result the result to keep
     * @param timeToLiveMillis how long the result stays valid from now
     */
    public AuthenticationInfo(AuthenticationResult result, long timeToLiveMillis) {
        this.result = result;
        this.expiresAt = System.currentTimeMillis() + timeToLiveMillis;
    }

    public AuthenticationResult getResult() {
        return result;
    }

    public boolean isExpired() {
        // The result counts as expired from the exact expiry millisecond onward, so a time to live
        // of zero or less makes it expired at once.
        return System.currentTimeMillis() >= expiresAt;
    }
}
