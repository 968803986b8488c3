package com.oracle.determinations.interview.engine.data.error;

import java.io.Serializable;

/**
 * Thrown when trying to interact with a data adaptor that has not been yet set in the current session.
 * 
 */
public final class NoDataAdaptorError extends DataAdaptorError implements Serializable {
  private static final long serialVersionUID = -7412957128115720812L;

  /**
   * Creates a new DataAdaptorError for situations where no data adaptor has been specified
   * for this session. 
   */
  public NoDataAdaptorError() {
    // The message is fixed, since this error carries no other detail.
    super("No Data adaptor has been specified for this session.");
  }
}
