/*
 * Unchecked exception for an upload whose file extension the upload group does not allow. It keeps
 * the file reference and the group, and the message quotes both names, so neither may be null.
 */
package com.oracle.determinations.engine.exceptions;

import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.engine.UploadRef;

public class InvalidFileExtensionException extends DeterminationsEngineException
 {
   public InvalidFileExtensionException(UploadRef file ,UploadGroup group)
   {
      super("Can not set upload file \"" + file.getFileName()+ "\" in upload group \""
              + group.getName() + "\". File extension not allowed.");
      this.file = file;
      this.group = group;
   }

  public UploadRef getFile()
  {
    return file;
  }

  public UploadGroup getGroup()
  {
    return group;
  }

  private UploadRef file;
  private UploadGroup group;

  private static final long serialVersionUID = 5903084002049844708L;
 }
