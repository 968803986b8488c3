/*
 * Unchecked exception for failures while loading a rulebase, with the same constructors as the
 * base class. UnsupportedRulebaseVersionException extends it, so catching this also catches
 * version mismatches.
 */
package com.oracle.determinations.engine.exceptions;

public class RulebaseLoadException extends DeterminationsEngineException {
    public RulebaseLoadException() {
    }

    public RulebaseLoadException(String message) {
        super(message);
    }

    public RulebaseLoadException(String message, Throwable cause) {
        super(message, cause);
    }

    public RulebaseLoadException(Throwable cause) {
        super(cause);
    }

    private static final long serialVersionUID = -5541855548562191648L;
}
