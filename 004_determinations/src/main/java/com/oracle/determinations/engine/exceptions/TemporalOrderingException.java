/*
 * Final unchecked exception for temporal ordering errors. It can be built bare, with a message, or
 * with a message and a cause; there is no cause-only form.
 */
package com.oracle.determinations.engine.exceptions;

public final class TemporalOrderingException extends DeterminationsEngineException
 {
  public TemporalOrderingException()
  {
  }

  public TemporalOrderingException(String message)
   {
    super(message);
   }

  public TemporalOrderingException(String message, Throwable cause)
   {
    super(message, cause);
   }

  private static final long serialVersionUID = -7317802971461990971L;
 }
