/*
 * Reports a file whose extension is outside an allowed set. It implements ControlError directly
 * rather than extending GenericError, so it supplies its own getMessage, which names only the
 * extension. The file name and the allowed set are exposed for callers that build a fuller
 * message.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;
import java.util.Set;

public class AttachmentNotAllowedError implements Serializable, ControlError
{
  private static final long serialVersionUID = -3018998363494847940L;
  private final String fileName;
  private final String ext;
  private final Set<String> whitelist;
  private final String ctrlId;

  public AttachmentNotAllowedError(String fileName, String ext, Set<String> whitelist)
  {
    this.fileName = fileName;
    this.ext = ext;
    this.whitelist = whitelist;
    this.ctrlId = null;
  }
  
  public AttachmentNotAllowedError(String fileName, String ext, Set<String> whitelist, String ctrlId)
  {
    this.fileName = fileName;
    this.ext = ext;
    this.whitelist = whitelist;
    this.ctrlId = ctrlId;
  }
  
  public String getFileName()
  {
    return fileName;
  }
  
  public String getExtension()
  {
    return ext;
  }
  
  public Set<String> getWhitelist()
  {
    return whitelist;
  }
  
  /**
   * Joins the whitelist with ", " in the set's iteration order, so {pdf, doc} gives "pdf, doc"; an
   * empty set gives "". The whitelist must be non-null.
   */
  public String getAllowableExtensions()
  {
    String allowed = "";
    for (String ext : whitelist)
    {
      if (allowed.length() > 0)
      {
        allowed += ", ";
      }
      allowed += ext;
    }
    return allowed;
  }

  @Override
  public String getMessage()
  {
    return "File with extension not allowed: " + ext;
  }

  @Override
  public boolean isRelated(InterviewControl ctrl)
  {
    // Errors built without a control id never match any control.
    return ctrlId != null && ctrlId.equals(ctrl.getId());
  }

  @Override
  public String getControlId()
  {
    return ctrlId;
  }

}
