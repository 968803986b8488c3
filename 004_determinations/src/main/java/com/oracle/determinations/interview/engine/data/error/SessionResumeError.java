package com.oracle.determinations.interview.engine.data.error;

import java.io.Serializable;

/**
 * An exception was thrown while trying to resume a session using the given save point.
 * 
 */
public class SessionResumeError extends GenericError implements CodedMessage, Serializable {
  private final Exception ex;

  private static final long serialVersionUID = -5414080513392260379L;

  /**
   * Creates a new Session Resume error for a specified cause exception.
   * @param ex The source exception.
   */
  public SessionResumeError(Exception ex) {
    // The message is taken from the exception now. A null ex throws NullPointerException, and the
    // message code stays null.
    super(ex.getMessage());
    this.ex = ex;
  }

  /**
   * Returns the cause exception.
   * @return An Exception.
   */
  public Exception getCause() {
    return ex;
  }
}
