/*
 * Reports an attached file that holds no data, optionally tied to an upload control id. Equality
 * and hashing extend GenericError's with the control id, so two errors with the same message but
 * different controls are distinct.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

public class AttachmentEmptyError extends GenericError implements ControlError, Serializable
{
  private static final long serialVersionUID = 6553765600082585987L;
  private static final String MESSAGE_TEMPLATE = "The file '%s' could not be attached because it contains no data";
  private final String filename;
  private final String ctrlId;

  public AttachmentEmptyError(String filename)
  {
    // With no control id, isRelated returns false for every control.
    this(filename, null);
  }
  
  public AttachmentEmptyError(String filename, String ctrlId)
  {
    super(String.format(MESSAGE_TEMPLATE, filename));
    this.filename = filename;
    this.ctrlId = ctrlId;
  }

  public String getFilename()
  {
    return filename;
  }
  
  @Override
  public boolean isRelated(InterviewControl otherCtrl)
  {
    // A null ctrlId short-circuits to false; otherwise otherCtrl must be non-null, since its id is
    // read.
    return ctrlId != null && ctrlId.equals(otherCtrl.getId());
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = super.hashCode();
    // Mixes in ctrlId, using 0 for null, so two errors that equals treats as equal (both ids null)
    // hash the same.
    result = prime * result + ((ctrlId == null) ? 0 : ctrlId.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    // Uses getClass rather than instanceof, so a subclass instance never equals an
    // AttachmentEmptyError.
    if (getClass() != obj.getClass())
      return false;
    AttachmentEmptyError other = (AttachmentEmptyError) obj;
    if (ctrlId == null)
    {
      if (other.ctrlId != null)
        return false;
    }
    else if (!ctrlId.equals(other.ctrlId))
      return false;
    return true;
  }

  @Override
  public String getControlId()
  {
    return ctrlId;
  }
}
