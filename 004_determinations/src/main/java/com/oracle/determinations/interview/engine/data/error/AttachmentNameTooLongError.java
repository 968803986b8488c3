/*
 * Reports a file name longer than the allowed number of characters, optionally tied to an upload
 * control id.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

public class AttachmentNameTooLongError extends GenericError implements ControlError, Serializable
{
  private static final long serialVersionUID = -3960719545871194016L;
  private final String fileName;
  private final String ctrlId;
  private final int maxChars;

  public AttachmentNameTooLongError(String fileName, int maxChars)
  {
    // Without a control id, isRelated returns false for every control.
    this(fileName, null, maxChars);
  }
  
  public AttachmentNameTooLongError(String fileName, String ctrlId, int maxChars)
  {
    // For example, maxChars 64 ends the message with "File names can not exceed 64 characters."
    super("The filename \"" + fileName + "\" is too long. File names can not exceed " + maxChars + " characters.");
    this.fileName = fileName;
    this.ctrlId = ctrlId;
    this.maxChars = maxChars;
  }

  public String getFilename()
  {
    return fileName;
  }

  public int getMaxChars()
  {
    return maxChars;
  }

  @Override
  public boolean isRelated(InterviewControl ctrl)
  {
    // A null ctrlId gives false; otherwise ctrl must be non-null.
    return ctrlId != null && ctrlId.equals(ctrl.getId());
  }

  @Override
  public String getControlId()
  {
    return ctrlId;
  }
}
