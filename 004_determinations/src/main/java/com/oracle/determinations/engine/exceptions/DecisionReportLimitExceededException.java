package com.oracle.determinations.engine.exceptions;

import java.util.Objects;

/**
 * Thrown when a decision report fails to be generated because it exceeded
 * the configured node limit.
 */
public final class DecisionReportLimitExceededException extends DeterminationsEngineException
{
    /**
     * Constructs a new DecisionReportLimitExceededException with the default message
     * which reports the limit configuration value.
     *
     * @param nodeLimit The value of the current node limit
     */
    public DecisionReportLimitExceededException(int nodeLimit)
     {
      // For example, a limit of 500 gives "Decision report exceeded the configured node limit of
      // 500".
      super("Decision report exceeded the configured node limit of " + nodeLimit);
      m_NodeLimit = nodeLimit;
     }

    /**
     * Constructs a new DecisionReportLimitExceededException with a custom message
     *
     * @param message The custom message
     * @param nodeLimit The value of the current node limit
     */
    public DecisionReportLimitExceededException(String message, int nodeLimit)
     {
      // A null message fails at once with NullPointerException instead of producing an exception
      // without text.
      super(Objects.requireNonNull(message));
      m_NodeLimit = nodeLimit;
     }

    /**
     * Returns the value of the node limit at the time the exception was thrown.
     *
     * @return The value of the node limit
     */
    public int getNodeLimit()
     {
      return m_NodeLimit;
     }

    /**
     * This holds the limit as passed by the thrower. Nothing here reads configuration.
     */
    private final int m_NodeLimit;

    private static final long serialVersionUID = 1057727240706253985L;
}
