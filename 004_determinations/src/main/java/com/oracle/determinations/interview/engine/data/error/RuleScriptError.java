package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.engine.exceptions.RuleScriptException;

import java.io.Serializable;

/**
 * An Inference Engine rule script has thrown an exception that is carried by this error.
 * 
 */
public class RuleScriptError extends GenericError implements Serializable {
  private static final long serialVersionUID = -7081404589475485035L;
  private RuleScriptException cause;

  /**
   * Creates a new instance of this errors with the issued exception as cause. 
   * @param cause The \c RuleScriptException that was thrown by the inference engine.
   */
  public RuleScriptError(RuleScriptException cause) {
    // The message is copied from the exception when the error is built. A null cause throws
    // NullPointerException here.
    super(cause.getMessage());
    this.cause = cause;
  }

  /**
   * Returns the rule script exception that was encountered.
   * @return A \c RuleScriptException.
   */
  public RuleScriptException getCause() {
    // A plain accessor. GenericError is not a Throwable, so this overrides nothing.
    return cause;
  }
}
