/*
 * Unchecked exception for XDS failures, with the usual four constructor forms: none, message,
 * message with cause, and cause alone.
 */
package com.oracle.determinations.engine.exceptions;

public class XDSException extends DeterminationsEngineException
 {
  public XDSException()
  {
  }

  public XDSException(String message)
  {
    super(message);
  }

  public XDSException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public XDSException(Throwable cause)
  {
    super(cause);
  }

  private static final long serialVersionUID = -1108217944572789564L;
 }
