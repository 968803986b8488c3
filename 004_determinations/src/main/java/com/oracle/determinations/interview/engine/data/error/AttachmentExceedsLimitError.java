/*
 * Reports a file larger than a megabyte limit, in one of two shapes: tied to an upload control id,
 * or tied to an InterviewAttachment whose owner instance names where it was attached. The
 * constructor used decides the message template, and only the control-id shape can match a control
 * in isRelated.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

public class AttachmentExceedsLimitError extends GenericError implements ControlError, Serializable
{
  private static final long serialVersionUID = -2620805499151214533L;
  /**
   * %,d adds grouping separators for the default locale, so a limit of 1500 renders as "1,500 MB"
   * in an English locale.
   */
  private static final String MESSAGE_TEMPLATE = "The file '%s' could not be attached because it exceeds %,d MB";
  final String filename;
  final int maxSizeMb;
  final String ctrlId;
  final InterviewAttachment attachment;
  
  private static final String USERDATA_MESSAGE_TEMPLATE = "The file '%s' could not be attached to '%s' because it exceeds %,d MB";
  
  public AttachmentExceedsLimitError(String filename, String ctrlId, int maxSizeMb)
  {
    super(String.format(MESSAGE_TEMPLATE, filename, maxSizeMb));
    this.filename = filename;
    this.maxSizeMb = maxSizeMb;
    this.ctrlId = ctrlId;
    this.attachment = null;
  }
  
  public AttachmentExceedsLimitError(InterviewAttachment attachment, int maxSizeMb)
  {
    // An attachment with no owner instance identifier is reported as attached to "global";
    // otherwise the identifier's toString names the owner. The attachment must be non-null, since
    // its methods are called here.
    super(String.format(USERDATA_MESSAGE_TEMPLATE, attachment.getFileName(), attachment.getOwnerInstanceIdentifier() == null ? "global" : attachment.getOwnerInstanceIdentifier().toString(), maxSizeMb));
    this.filename = attachment.getFileName();
    this.maxSizeMb = maxSizeMb;
    this.attachment = attachment;
    // With ctrlId null, isRelated is false for every control when the error is built this way.
    this.ctrlId = null;
  }

  public String getFilename()
  {
    return filename;
  }

  public int getMaxSizeMb()
  {
    return maxSizeMb;
  }

  @Override
  public boolean isRelated(InterviewControl otherCtrl)
  {
    return otherCtrl != null && ctrlId != null && otherCtrl.getId().equals(ctrlId);
  }

  @Override
  public int hashCode()
  {
    final int prime = 37;
    int result = super.hashCode();
    // Only ctrlId is added on top of the superclass hash, not attachment; objects that are equal
    // still hash equally, because equals also compares ctrlId.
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
    if (getClass() != obj.getClass())
      return false;
    AttachmentExceedsLimitError other = (AttachmentExceedsLimitError) obj;
    if (attachment == null)
    {
      if (other.attachment != null)
        return false;
    }
    else if (!attachment.equals(other.attachment))
      return false;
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
