/*
 * Reports that a decision report grew past a node limit, and keeps that limit so callers can read
 * it back.
 */
package com.oracle.determinations.engine.exceptions;

import java.util.Objects;

public final class DecisionReportLimitExceededException extends DeterminationsEngineException {

    private static final long serialVersionUID = 1057727240706253985L;

    private final int m_NodeLimit;

    public DecisionReportLimitExceededException(int nodeLimit) {
        super("Decision report exceeded the configured node limit of " + nodeLimit);
        m_NodeLimit = nodeLimit;
    }

    public DecisionReportLimitExceededException(String message, int nodeLimit) {
        // This constructor needs a custom message: a null message fails at once with a
        // NullPointerException.
        super(Objects.requireNonNull(message));
        m_NodeLimit = nodeLimit;
    }

    public int getNodeLimit() {
        return m_NodeLimit;
    }

}
