/*
 * Unchecked, so walker calls need no throws clauses; the two-argument form keeps the underlying
 * StAX exception as the cause.
 */
package com.oracle.determinations.util.xml;

/**
 * Thrown by {@link XMLWalker} when the document is not well formed or does not have the structure
 * the caller asked for, for example a missing required element or attribute.
 */
public class XMLWalkerException extends RuntimeException {

    public XMLWalkerException(String message) {
        super(message);
    }

    public XMLWalkerException(String message, Throwable cause) {
        super(message, cause);
    }
}
