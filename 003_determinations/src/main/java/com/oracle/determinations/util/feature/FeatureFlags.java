/*
 * The constant is read once when the class initialises. Boolean.getBoolean is true only if the
 * property equals "true", ignoring case, so an absent property means false.
 */
package com.oracle.determinations.util.feature;

/**
 * Switches fixed for the life of the process, read from system properties at start-up.
 */
public final class FeatureFlags {

    /**
     * True when running behind a Kubernetes ingress, set with -Ddeterminations.feature.kubernetes=true.
     */
    public static final boolean KUBERNETES = Boolean.getBoolean("determinations.feature.kubernetes");

    private FeatureFlags() {
        // constants only
    }
}
