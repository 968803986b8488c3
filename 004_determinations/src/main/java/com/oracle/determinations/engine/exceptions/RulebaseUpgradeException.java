/*
 * Unchecked exception for rulebase upgrade failures. It has no no-argument constructor, so every
 * constructor takes a message, a cause or both.
 */
package com.oracle.determinations.engine.exceptions;

public class RulebaseUpgradeException extends DeterminationsEngineException {
    public RulebaseUpgradeException(String message) {
        super(message);
    }

    public RulebaseUpgradeException(String message, Throwable cause) {
        super(message, cause);
    }

    public RulebaseUpgradeException(Throwable cause) {
        super(cause);
    }

    private static final long serialVersionUID = 4454620715514048741L;
}
