/*
 * Describes a file refused because an anti-virus scan found a threat in its content. It carries
 * the file name and the id of the upload control the file came from, and isRelated matches
 * controls by that id.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

public class AttachmentAntiVirusThreatError extends GenericError implements ControlError, Serializable
{
  private static final String MESSAGE_TEMPLATE = "The file '%s' could not be attached because anti-virus scanner detected a threat in the file content.";
  private final String fileName;
  private final String ctrlId;

  public AttachmentAntiVirusThreatError(String fileName, String ctrlId)
  {
    super(String.format(MESSAGE_TEMPLATE, fileName));
    this.fileName = fileName;
    this.ctrlId = ctrlId;
  }
  
  public String getFileName()
  {
    return fileName;
  }

  @Override
  public String getControlId()
  {
    return ctrlId;
  }
  
  @Override
  public boolean isRelated(InterviewControl otherCtrl)
  {
    // A null control or a null ctrlId gives false instead of an exception.
    return otherCtrl != null && ctrlId != null && otherCtrl.getId().equals(ctrlId);
  }
}
