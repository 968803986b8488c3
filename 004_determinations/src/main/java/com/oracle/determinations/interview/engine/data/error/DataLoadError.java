/*
 * Data adaptor error for a load failure. When it is built from an exception, the message gets the
 * prefix "Failed to load data: " and the exception is kept as the cause; the string constructor
 * leaves the cause null.
 */
package com.oracle.determinations.interview.engine.data.error;

import java.io.Serializable;

public class DataLoadError extends DataAdaptorError implements Serializable
{
  private static final long serialVersionUID = 886598264362139598L;
  private final Exception cause;

  public DataLoadError(String message)
  {
    super(message);
    this.cause = null;
  }
  
  //normalise error
  public DataLoadError(Exception ex)
  {
    super("Failed to load data: " + ex.getMessage());
    this.cause = ex;
  }
  
  //normalise error
  public DataLoadError(Exception ex, String messageCode)
  {
    super("Failed to load data: " + ex.getMessage(), messageCode);
    this.cause = ex;
  }
  
  public Exception getCause()
  {
    return cause;
  }
}
