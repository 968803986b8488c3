package com.oracle.determinations.interview.engine.data.error;

import java.io.Serializable;

/**
 * Error thrown by the data adaptor screen anytime the format of the data was not as expected. 
 * This includes receiving an unexpected screen handle or the visible screen was not
 * accepted, etc.
 * 
 */
public class ScreenDataError extends GenericError implements Serializable {
  private static final long serialVersionUID = -8422170948021491528L;

  /**
   * Creates a new ScreenDataError with the specified message.
   * 
   * @param message The message for this error.
   */
  public ScreenDataError(String message) {
    // Only the message is kept. The message code is null.
    super(message);
  }
}
