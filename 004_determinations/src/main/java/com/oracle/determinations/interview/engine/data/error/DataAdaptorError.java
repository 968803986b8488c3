/*
 * Carries an error reported by a data adaptor, with an optional message code. It keeps its own
 * copy of the message, so getMessage returns exactly what was passed. The code is null when the
 * one-argument constructor is used.
 */
package com.oracle.determinations.interview.engine.data.error;

import java.io.Serializable;

/**
 * Class for errors from data adaptors
 */
public class DataAdaptorError extends GenericError implements CodedMessage, Serializable
{
  private final String msg;
  private final String messageCode;
  
  private static final long serialVersionUID = 6270622736785374255L;

  public DataAdaptorError(String message)
  {
    this(message, null);
  }
  
  public DataAdaptorError(String message, String messageCode)
  {
    super(message);
    this.msg = message;
    this.messageCode = messageCode;
  }

  @Override
  public String getMessage()
  {
    return msg;
  }

  @Override
  public String getMessageCode()
  {
    return messageCode;
  }
}
