/*
 * Static helpers with no state: requireNonNull hands back its argument after the null test, and
 * hash equals Arrays.hashCode over the arguments.
 */
package com.oracle.determinations.util;

import java.util.Arrays;

/**
 * Null checks and hashing, as in java.util.Objects.
 */
public final class Objects {

    private Objects() {
    }

    public static <T> T requireNonNull(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }

    public static int hash(Object... values) {
        return Arrays.hashCode(values);
    }
}
