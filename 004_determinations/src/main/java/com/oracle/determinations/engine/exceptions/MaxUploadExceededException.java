/*
 * Unchecked exception carrying only a caller-supplied message about exceeding an upload limit.
 */
package com.oracle.determinations.engine.exceptions;

public class MaxUploadExceededException extends DeterminationsEngineException
 {
  public MaxUploadExceededException(String message)
   {
    super(message);
   }

  private static final long serialVersionUID = 524558296251979428L;
 }
