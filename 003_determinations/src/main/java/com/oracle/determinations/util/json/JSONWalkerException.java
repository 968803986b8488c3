/*
 * Unchecked error for a structural mismatch; JSONWalker throws it before consuming the offending
 * event, so the cursor stays put.
 */
package com.oracle.determinations.util.json;

/**
 * Thrown by {@link JSONWalker} when the document does not have the structure the caller asked
 * for, for example an object where a value was expected.
 */
public class JSONWalkerException extends RuntimeException {
    public JSONWalkerException(String message) {
        super(message);
    }
}
