/*
 * Unchecked exception raised when an anti-virus scan flags an upload; it keeps the file and the
 * scan response for callers. The message puts the file name in quotes, followed by the fixed
 * threat sentence and then the scanner's own message.
 */
package com.oracle.determinations.engine.exceptions;

import com.oracle.determinations.antivirus.ScanResponse;
import com.oracle.determinations.engine.UploadFile;

import java.text.MessageFormat;

/**
 * Thrown when setting the file for an {@link com.oracle.determinations.engine.UploadGroup}
 * which determined the file to be a threat.
 */
public class AntiVirusThreatDetectedException extends DeterminationsEngineException
 {
  public AntiVirusThreatDetectedException(UploadFile file, ScanResponse response)
   {
    // Both file and response are dereferenced here to build the message, so neither may be null.
    super(MessageFormat.format(MESSAGE_TEMPLATE, file.getFileName(), response.getMessage()));
    this.file = file;
    this.response = response;
   }

  public UploadFile getFile()
   {
    return this.file;
   }

  public ScanResponse getResponse()
   {
    return this.response;
   }

  private final UploadFile file;
  private final ScanResponse response;

  private static final long serialVersionUID = 514723341489296275L;

  private static final String MESSAGE_TEMPLATE = "Cannot upload file \"{0}\". Anti-virus scan detected a threat. {1}";

 }
