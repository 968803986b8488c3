/*
 * Reports an attempt to put more files into an upload group than its limit allows within one
 * entity instance. It keeps the instance, group name, limit and control id for callers. The
 * message is built by concatenation, so a null context or group name prints as "null".
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

public class AttachmentFileLimitExceeded extends GenericError implements ControlError, Serializable
{
  private static final long serialVersionUID = 3598049492323323622L;
  private final InterviewInstanceIdentifier context;
  private final String uploadGroupName;
  private final int limit;
  private final String controlId;
  
  public AttachmentFileLimitExceeded(InterviewInstanceIdentifier context, String uploadGroupName, int limit, String controlId)
  {
    super("Error setting uploads for \"" + uploadGroupName + "\" in instance \"" + context + "\". Can not add more than \"" + limit + "\" files.");
    this.context = context;
    this.uploadGroupName = uploadGroupName;
    this.limit = limit;
    this.controlId = controlId;
  }

  public InterviewInstanceIdentifier getContext()
  {
    return context;
  }

  public String getUploadGroupName()
  {
    return uploadGroupName;
  }

  public int getLimit()
  {
    return limit;
  }

  @Override
  public String getControlId()
  {
    return controlId;
  }

  @Override
  public boolean isRelated(InterviewControl ctrl)
  {
    // Calls ctrl.getId() first, so ctrl must be non-null; a null controlId never matches a
    // non-null id.
    return ctrl.getId().equals(controlId);
  }
}
