package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

/**
 * This error is raised when there is an attempt to set location data (geo-location or path) for a
 * screen that does not support it. 
 * 
 */
public class InvalidLocationDataError implements Error, Serializable {

  private static final long serialVersionUID = -3439277414827691894L;

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMessage() {
    // The message is fixed and the error holds no state.
    return "This screen does not collect location data.";
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isRelated(InterviewControl ctrl) {
    // This error is tied to the screen, not to any control.
    return false;
  }
}
