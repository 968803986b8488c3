package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

/**
 * Interview Error interface. This interface also provides a {@link #isRelated(InterviewControl)} method
 * that is used for indicating that a specific control causes the error.
 *  
 */
public interface Error {
  /**
   * Returns the error message.
   * @return A String.
   */
  String getMessage();
  
  /**
   * Returns true if the specified control indicates which field is to blame this error.
   *   
   * @param ctrl The control potentially related to this error. It may be null.
   * @return boolean.
   */
  boolean isRelated(InterviewControl ctrl);
}
