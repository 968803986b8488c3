package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

/**
 * Error that carries an internal error description together with the exception that caused it.
 * 
 */
public class ThinkError extends GenericError implements Serializable {
  private static final long serialVersionUID = 3787624681116457560L;

  private final Exception cause;

  /**
   * Creates a new instance of ThinkError based on the given description and causing exception.
   * @param msg The internal error description.
   * @param cause The causing exception. It may be null.
   */
  public ThinkError(String msg, Exception cause) {
    super(msg);
    // A null cause is allowed, and getCause then returns null.
    this.cause = cause;
  }

  /**
   * Returns the causing exception.
   * @return An Exception instance or null.
   */
  public Exception getCause() {
    return cause;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isRelated(InterviewControl ctrl) {
    // Internal errors are never tied to a control.
    return false;
  }
}
