/*
 * Reports that the combined size of all attachments in the interview is over a total megabyte
 * limit. It has no file name or control id, so it is not a ControlError.
 */
package com.oracle.determinations.interview.engine.data.error;

import java.io.Serializable;

public class AttachmentsExceedLimitError extends GenericError implements Serializable
{
  private static final long serialVersionUID = -5255123608246405440L;
  private final int maximumTotalMbLimit;

  public AttachmentsExceedLimitError(int maximumTotalMbLimit)
  {
    // %s prints the int as plain digits, so 20 gives "exceeds 20 MB."
    super(String.format("The total file size of attachments for the interview exceeds %s MB. " +
        "Please review the files you have attached.", maximumTotalMbLimit));
    this.maximumTotalMbLimit = maximumTotalMbLimit;
  }

  public int getMaximumTotalMbLimit()
  {
    return maximumTotalMbLimit;
  }
}
