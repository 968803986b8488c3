/*
 * Load failure raised when a policy model's compiled version does not match the expected one. The
 * message is formatted once in the constructor and returned by getMessage, because the superclass
 * is built without a message.
 */
package com.oracle.determinations.engine.exceptions;

import java.text.MessageFormat;

/**
 * Thrown when attempting to load a policy model not supported by the current version.
 */
public class UnsupportedRulebaseVersionException extends RulebaseLoadException {
    public UnsupportedRulebaseVersionException(String expectedVersion, String actualVersion) {
        this.expectedVersion = expectedVersion;
        this.actualVersion = actualVersion;

        this.message = MessageFormat.format(MESSAGE_TEMPLATE, expectedVersion, actualVersion);
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    private final String message;

    private final String expectedVersion;
    private final String actualVersion;

    private static final long serialVersionUID = 2372320298444675399L;

    /**
     * Doubled single quotes are MessageFormat's escape for one literal quote, so expected x and
     * actual y yield: Expected version 'x.*' but was 'y'.
     */
    private static final String MESSAGE_TEMPLATE = "Can not load policy model because it was compiled in an incompatible product version. Expected version \'\'{0}.*\'\' but was \'\'{1}\'\'.";
}
