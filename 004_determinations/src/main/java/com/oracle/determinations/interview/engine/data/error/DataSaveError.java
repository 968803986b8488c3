/*
 * Data adaptor error for a save failure. An exception's message is used without a prefix, and the
 * exception is kept for getCause, which is null after the string constructor.
 */
package com.oracle.determinations.interview.engine.data.error;

import java.io.Serializable;

public class DataSaveError
    extends DataAdaptorError
    implements Serializable
{
  private static final long serialVersionUID = 5041919592435954137L;

  private final Exception ex;

  public DataSaveError(String message)
  {
    super(message);
    this.ex = null;
  }
  
  public DataSaveError(Exception ex)
  {
    super(ex.getMessage());
    this.ex = ex;
  }

  public DataSaveError(Exception ex, String messageCode)
  {
    super(ex.getMessage(), messageCode);
    this.ex = ex;
  }
  public Exception getCause()
  {
    return ex;
  }
}
